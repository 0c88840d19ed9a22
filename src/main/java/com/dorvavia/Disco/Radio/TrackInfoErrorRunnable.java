package com.dorvavia.Disco.Radio;

import android.widget.Toast;

/** Closes the wait dialog and tells the user that the track info is unavailable. */
final class TrackInfoErrorRunnable implements java.lang.Runnable {

	private final Radio101870 radio;

	/**
	 * Only removes dialog 3 and shows the message. The track info fields on radio are left as they
	 * were.
	 */
	TrackInfoErrorRunnable(final Radio101870 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
