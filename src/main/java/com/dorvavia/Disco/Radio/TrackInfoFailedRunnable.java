/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying track info could not
 * be fetched.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final Radio81461 radio;

	TrackInfoFailedRunnable(Radio81461 mctActivity)
	{
		this.radio = mctActivity;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
