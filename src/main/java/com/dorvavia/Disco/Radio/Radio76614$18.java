/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast on the Radio76614
 * context.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76614$18 implements Runnable {
	final Radio76614 radio;

	Radio76614$18(Radio76614 radio) {
	  this.radio = radio;
	}

	@Override
	public final void run()
	{
	  this.radio.removeDialog(3);
	  Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
