/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76609$18 implements Runnable {
    final Radio76609 radio;

    Radio76609$18(Radio76609 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
