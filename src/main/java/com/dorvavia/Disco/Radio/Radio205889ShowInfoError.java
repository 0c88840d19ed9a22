/*
 * Removes dialog 3 from a Radio205889 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio205889ShowInfoError implements Runnable {
	final Radio205889 radio205889;

	Radio205889ShowInfoError(final Radio205889 radio205889) {
		this.radio205889 = radio205889;
	}

	@Override
	public final void run() {
		radio205889.removeDialog(3);
		Toast.makeText(radio205889,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
