/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76619$18 implements Runnable {
	Radio76619$18(Radio76619 r) {
		super();
		this.radio = r; 
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio76619 radio;
}
