/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.dorvavia.Disco.Radio;

final class Radio76644$18 implements java.lang.Runnable {
    
    Radio76644$18(Radio76644 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        android.widget.Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
    
    final com.dorvavia.Disco.Radio.Radio76644 activity;
}
