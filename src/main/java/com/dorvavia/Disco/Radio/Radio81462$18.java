package com.dorvavia.Disco.Radio;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that no track info could be got.
 */
final class Radio81462$18 implements Runnable {
	private final Radio81462 radio;

	Radio81462$18(Radio81462 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed. The track info fields are left unchanged.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
