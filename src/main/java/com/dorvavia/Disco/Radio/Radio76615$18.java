package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76615$18 implements Runnable {

    Radio76615$18(Radio76615 radio76615) {
        owner = radio76615;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first. The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio76615 owner;
}
