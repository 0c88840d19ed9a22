package com.dorvavia.Disco.Radio;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info text.
 */
final class Radio76629$18 implements Runnable
{
	final Radio76629 radio;

	Radio76629$18(Radio76629 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
