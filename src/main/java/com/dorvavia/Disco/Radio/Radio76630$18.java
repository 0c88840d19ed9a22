/*
 * Runnable that removes dialog 3 from the radio object and shows a long toast saying the track
 * info could not be retrieved.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

/*******************************************************************************************
 * Tells the user that the track info could not be retrieved.
 *******************************************************************************************/
final class Radio76630$18 implements Runnable {
    final Radio76630 radio;

    Radio76630$18(final Radio76630 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The radio object serves as the Context for the toast.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
