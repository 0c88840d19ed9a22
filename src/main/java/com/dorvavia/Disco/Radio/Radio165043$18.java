package com.dorvavia.Disco.Radio;

import android.widget.Toast;

// Tells the user that the track info could not be fetched
final class Radio165043$18
implements Runnable
{
  final Radio165043 radio;

  Radio165043$18(Radio165043 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so it does not stay open behind
    // the toast.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
