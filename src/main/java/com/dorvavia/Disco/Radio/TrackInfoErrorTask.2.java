/*
 * A Runnable that closes the track-info fetch dialog and shows a long "unable to get track info"
 * toast.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Radio81464 radio;

	TrackInfoErrorTask(Radio81464 ui) {
		radio = ui;
	}

	@Override
	public void run() {
		radio.removeDialog(R.id.getting_track_info_dialog);
		// Show error message
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
