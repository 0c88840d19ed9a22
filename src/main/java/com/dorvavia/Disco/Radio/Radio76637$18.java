package com.dorvavia.Disco.Radio;

import android.widget.Toast;

/**
 * Failure path: closes the progress dialog and shows a long toast; no track info dialog opens.
 */
final class Radio76637$18 implements Runnable {
	final Radio76637 radio;

	Radio76637$18(Radio76637 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Close the progress dialog
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
