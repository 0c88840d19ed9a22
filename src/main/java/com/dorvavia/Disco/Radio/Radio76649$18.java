package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76649$18
	implements Runnable
{
	final Radio76649 this$0;

	Radio76649$18(Radio76649 radio76648)
	{
		this$0 = radio76648;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// The duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
