/*
 * Removes dialog 3 and shows a long toast, duration 1 being Toast.LENGTH_LONG, saying track info
 * was unavailable.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio101868$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio101868$18(Radio101868 radio101868)
    {
        radio = radio101868;
    }

    final Radio101868 radio;
}
