package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76610$18
implements Runnable
{
	final Radio76610 outer;
	
	Radio76610$18(Radio76610 radio76610)
	{
		outer = radio76610;
	}
	
	@Override
	public final void run()
	{
		// The dialog is removed first, then the user is told the lookup failed.
		outer.removeDialog(3);
		
		Toast.makeText(
			outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
};
