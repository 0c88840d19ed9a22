/*
 * Runnable that closes dialog 3 on the radio screen and shows a long toast saying the track info
 * could not be fetched.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
	
	final Radio205888 radio;
	
	TrackInfoErrorNotifier(Radio205888 radio) {
		
		this.radio = radio;
	}
	
	@Override
	public final void run() {
				
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
