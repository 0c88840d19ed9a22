/*
 * Removes dialog 3 and shows a toast saying the track info could not be retrieved.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76638$18 implements Runnable {
    final Radio76638 radio;

    Radio76638$18(Radio76638 radio) {
    	this.radio = radio;
    }

    @Override
    public final void run() {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
