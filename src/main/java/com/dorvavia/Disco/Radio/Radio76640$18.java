/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long Toast on the radio.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76640$18 implements Runnable {
    final Radio76640 radio;

    Radio76640$18(Radio76640 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
