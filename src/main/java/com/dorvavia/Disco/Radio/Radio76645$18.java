package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76645$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is closed first, and 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio76645 radio;

    Radio76645$18(Radio76645 jsradio)
    {
        radio = jsradio;
    }
}
