/*
 * Removes the dialog with id 3 and shows a long toast saying track info could not be obtained.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76612$18 implements Runnable {
    final Radio76612 radio;

    Radio76612$18(Radio76612 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
