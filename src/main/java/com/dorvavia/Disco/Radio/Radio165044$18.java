/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio165044$18 implements Runnable {

	final Radio165044 radio;

	Radio165044$18(Radio165044 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
