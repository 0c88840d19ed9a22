/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio81456$18 implements Runnable {
	final Radio81456 radio;

	Radio81456$18(Radio81456 radio) {
		this.radio = radio;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
