/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76636$18 implements Runnable
{
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Radio76636 owner;
	
	Radio76636$18(final Radio76636 radio76636)
	{
		owner = radio76636;
	}
}
