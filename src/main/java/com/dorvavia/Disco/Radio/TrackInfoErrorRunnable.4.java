/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
		@Override
		public final void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
		TrackInfoErrorRunnable(Radio205887 radio) { this.radio = radio; }
		final Radio205887 radio;
	};
