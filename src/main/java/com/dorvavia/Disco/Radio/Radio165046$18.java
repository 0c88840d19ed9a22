/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio165046$18 implements
        Runnable {
            final Radio165046 radio;

        Radio165046$18(Radio165046 radio) {
            this.radio = radio;
        }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
