/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * Toast.LENGTH_LONG (1) toast.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio76628 owner;

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    TrackInfoErrorRunnable(Radio76628 radio76628) {
        owner = radio76628;
    }
}
