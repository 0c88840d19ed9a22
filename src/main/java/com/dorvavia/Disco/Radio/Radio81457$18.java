package com.dorvavia.Disco.Radio;

import android.widget.Toast;

/**
 * Shows a message indicating we were unable to get track info.
 * 
 */
final class Radio81457$18 implements Runnable {

	Radio81457$18(final Radio81457 r) {
		radio = r;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed here as well before the long toast is shown.
		radio.removeDialog(3);
		Toast.makeText(
				radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
					 .show();
	}
	private final Radio81457 radio;
}
