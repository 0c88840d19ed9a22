/*
 * Removes dialog 3 of Radio81460 and shows a long toast with the unable_to_get_track_info string,
 * using radio as the Context.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio81460 radio;

    TrackInfoErrorRunnable(Radio81460 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
