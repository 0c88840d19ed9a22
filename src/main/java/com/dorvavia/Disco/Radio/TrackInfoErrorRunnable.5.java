/*
 * Runnable that removes dialog 3 on the radio and shows a long toast saying track info could not
 * be fetched.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio252636 radio;

	TrackInfoErrorRunnable(Radio252636 r) {
		radio = r;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
