/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76648$18 implements Runnable {
	
	private final Radio76648 radio;
	
	Radio76648$18(final Radio76648 pRadio) {
		radio = pRadio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
