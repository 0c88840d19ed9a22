package com.dorvavia.Disco.Radio;

import android.widget.Toast;

/**
 * Runs when track info cannot be obtained.
 */
final class Radio165040$18 implements Runnable
{

    Radio165040$18(Radio165040 firststation)
    {
        radio = firststation;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    private final Radio165040 radio;
}
