package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76641$18 implements Runnable {
    Radio76641$18(Radio76641 this$0_1) {
        this.this$0 = this$0_1;
    }

    final Radio76641 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
