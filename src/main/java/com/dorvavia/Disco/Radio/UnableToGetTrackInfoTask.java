package com.dorvavia.Disco.Radio;

import android.widget.Toast;

/**
 * Shows a simple error message when track information could not be
 * retrieved.
 * 
 */
final class UnableToGetTrackInfoTask implements Runnable {
	final Radio252634		c;

	UnableToGetTrackInfoTask(Radio252634 c) {
		this.c = c;
	}

	@Override
	public final void run() {
		// Clears dialog 3 as the other track info paths do, then reports the failure in a long
		// toast.
		c.removeDialog(3);
		Toast toast 
			= Toast.makeText(c, 
					R.string.unable_to_get_track_info, 
					Toast.LENGTH_LONG);
		toast.show();
	}
}
