/*
 * Closes Radio85887's dialog 3 and shows a long toast saying track info could not be fetched; 1 is
 * Toast.LENGTH_LONG.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio85887UnableToGetInfoRunnable
implements Runnable {
	
	final Radio85887 radio;
	
	Radio85887UnableToGetInfoRunnable(Radio85887 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1)
		.show();
	}
	
}
