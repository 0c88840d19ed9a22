package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio205885 radio;

	TrackInfoErrorRunnable(Radio205885 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Drops dialog 3 and shows a toast; the trackInfo fields stay as they were.
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
