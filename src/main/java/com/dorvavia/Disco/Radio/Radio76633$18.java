package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76633$18 implements Runnable {
    final Radio76633 radio;
    
    Radio76633$18(Radio76633 r) {
        super();
        
        radio = r;
    }
    
    /**
     * Closes dialog 3 and shows a toast (1 is Toast.LENGTH_LONG). No track info fields change.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
