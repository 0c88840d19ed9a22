/*
 * Dismisses dialog 3 on the radio and shows the unable_to_get_track_info string as a long toast,
 * using the radio as the Context.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
  final Radio85889 radio;
  
  TrackInfoErrorRunnable(final Radio85889 _v)
  {
    super();
    radio = _v;
  }

  @Override
  final public void run()
  {
    radio.removeDialog(3);

    Toast.makeText(radio, 
                   R.string.unable_to_get_track_info, 
                   Toast.LENGTH_LONG).show();
  }
}
