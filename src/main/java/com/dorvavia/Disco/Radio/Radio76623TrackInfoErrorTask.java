/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76623TrackInfoErrorTask implements Runnable {
    final Radio76623 radio76623;

    Radio76623TrackInfoErrorTask(Radio76623 radio76623i) {
        radio76623 = radio76623i;
    }

    @Override
    public final void run()
    {
        radio76623.removeDialog(3);
        // A duration of 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(radio76623, R.string.unable_to_get_track_info, 1).show();
    }
}
