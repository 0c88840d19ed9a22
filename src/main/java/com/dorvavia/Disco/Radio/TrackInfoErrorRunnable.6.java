/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Radio76625 radio;

  TrackInfoErrorRunnable(final Radio76625 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);

    // The duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
