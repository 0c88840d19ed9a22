/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio165049$18 implements Runnable
{
	Radio165049$18(final Radio165049 p1)
	{
		this.this$0 = p1;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}

	private final Radio165049 this$0;
}
