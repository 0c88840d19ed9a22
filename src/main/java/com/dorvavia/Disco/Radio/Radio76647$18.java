package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76647$18 implements Runnable {

	final Radio76647 radio;

	Radio76647$18(Radio76647 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {

		// Only dialog 3 is closed. The track fields keep their current values and the failure
		// shows as a long toast.
		radio.removeDialog(3);

		Toast.makeText(radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
