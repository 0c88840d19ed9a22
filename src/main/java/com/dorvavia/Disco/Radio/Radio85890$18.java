/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio85890$18 implements Runnable {
	final Radio85890 owner;

    Radio85890$18(Radio85890 radio) {
    	owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
