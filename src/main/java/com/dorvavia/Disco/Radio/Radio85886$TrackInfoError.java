/*
 * Runnable that closes dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio85886$TrackInfoError implements Runnable {
  final Radio85886 radio;

  Radio85886$TrackInfoError(Radio85886 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
