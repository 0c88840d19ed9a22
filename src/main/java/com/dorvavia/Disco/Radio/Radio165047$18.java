/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast, where duration 1
 * equals Toast.LENGTH_LONG.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio165047$18
        implements Runnable {
    final Radio165047 radio;

    Radio165047$18(Radio165047 radio1) {
        radio = radio1;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
