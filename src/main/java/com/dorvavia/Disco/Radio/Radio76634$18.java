/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string, using the radio as
 * its context.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76634$18
	implements Runnable
{

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio76634 radio;

	Radio76634$18(Radio76634 radio76634)
	{
		radio = radio76634;
	}
}
