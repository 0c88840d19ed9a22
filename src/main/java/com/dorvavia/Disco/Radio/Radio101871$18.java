/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio101871$18 implements Runnable {
   Radio101871$18(Radio101871 radio) {
      this.radio = radio;
   }

   private final Radio101871 radio;

   @Override
   public final void run() {
      radio.removeDialog(3);
      // A duration of 1 equals Toast.LENGTH_LONG.
      Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
   }
}
