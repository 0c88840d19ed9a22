/*
 * Removes dialog 3 on Radio81458 and shows the unable_to_get_track_info toast with duration 1,
 * which is Toast.LENGTH_LONG.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio81458$18
        implements java.lang.Runnable
{
    final Radio81458 this$0;

    Radio81458$18(Radio81458 radio)
    {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
