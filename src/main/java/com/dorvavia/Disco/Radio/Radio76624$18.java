package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76624$18 implements Runnable {
	final Radio76624 outer;
	
	Radio76624$18(Radio76624 r) {
		outer = r;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed and dialog 2 is not shown, so the user sees just the toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
