/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76639$18 implements Runnable {

    final Radio76639 this$0;

    Radio76639$18(Radio76639 radio76639) {
        this$0 = radio76639;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
