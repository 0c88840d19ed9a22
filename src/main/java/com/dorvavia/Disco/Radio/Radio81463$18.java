package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio81463$18 implements Runnable {

	final Radio81463 this$0;

	Radio81463$18(Radio81463 roboto) {
		this$0 = roboto;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Only removes dialog 3 and leaves the track info fields unchanged.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
