/*
 * Runnable that removes the radio's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable
{
	final Radio76620 radio;

	TrackInfoFailureTask(final Radio76620 radio)
	{
		this.radio = radio;
	}

	@Override
	public void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
