/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; no trackInfo
 * field is changed.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio101869TrackInfoFailureRunnable implements Runnable
{

    Radio101869TrackInfoFailureRunnable(Radio101869 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio101869 radio;
}
