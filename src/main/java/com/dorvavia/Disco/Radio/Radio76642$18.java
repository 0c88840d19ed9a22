/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76642$18 implements Runnable {
	final Radio76642 radio;

	Radio76642$18(Radio76642 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
