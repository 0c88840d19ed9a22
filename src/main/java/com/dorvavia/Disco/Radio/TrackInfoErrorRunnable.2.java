package com.dorvavia.Disco.Radio;

import android.widget.Toast;

	final class TrackInfoErrorRunnable implements Runnable {

		private final Radio165042 owner;
		
		TrackInfoErrorRunnable(Radio165042 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			// Dialog 3 is closed before the failure is reported with a long toast.
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
