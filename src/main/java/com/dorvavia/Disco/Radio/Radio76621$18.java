/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string instead of any
 * track information.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76621$18 implements Runnable {
    final Radio76621 radio;

    Radio76621$18(Radio76621 p_radio)
    {
        this.radio = p_radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
