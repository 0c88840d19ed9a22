/*
 * Removes dialog 3 and shows a toast saying that track info could not be obtained.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76608$18 implements Runnable {
    final Radio76608 owner;

    Radio76608$18(Radio76608 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast toast = Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
