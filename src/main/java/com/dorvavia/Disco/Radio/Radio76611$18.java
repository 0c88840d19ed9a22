/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76611$18
  implements Runnable
{
  final Radio76611 outer;

  Radio76611$18(Radio76611 paramRadio76611)
  {
    this.outer = paramRadio76611;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
