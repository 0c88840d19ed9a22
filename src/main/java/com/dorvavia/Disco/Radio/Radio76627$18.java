/*
 * Runs to dismiss dialog 3 and show a long toast saying the track info could not be fetched.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76627$18 implements Runnable
{
	final Radio76627 radio;

	Radio76627$18(Radio76627 parent)
	{
		this.radio = parent;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
