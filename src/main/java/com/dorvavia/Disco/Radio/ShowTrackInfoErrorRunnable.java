/*
 * Closes dialog 3 on the Radio76632 it holds and shows a toast with the unable_to_get_track_info
 * string.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable
{
	final Radio76632 this$0;

    ShowTrackInfoErrorRunnable(Radio76632 radio)
    {
        this.this$0 = radio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
