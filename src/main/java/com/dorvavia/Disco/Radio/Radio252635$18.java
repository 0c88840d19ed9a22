/*
 * Runnable that removes dialog 3 and shows a toast saying track info is unavailable.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio252635$18
    implements Runnable
{

    final Radio252635 outer;

    Radio252635$18(Radio252635 radio)
    {
        super();
        outer = radio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
