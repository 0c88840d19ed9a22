/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio165050$18
        implements Runnable
{

    final Radio165050 radio;

    Radio165050$18(Radio165050 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
