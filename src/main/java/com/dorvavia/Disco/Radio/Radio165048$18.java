/*
 * Closes dialog 3 and shows a toast from the unable_to_get_track_info string.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio165048$18 implements Runnable {

    final com.dorvavia.Disco.Radio.Radio165048 radio;

    Radio165048$18(com.dorvavia.Disco.Radio.Radio165048 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        // The radio serves as the Context for the toast; no track info field is changed.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
