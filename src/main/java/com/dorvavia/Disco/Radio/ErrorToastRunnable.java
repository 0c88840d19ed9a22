/*
 * Dismisses dialog 3 on the given activity and shows a long toast saying track info could not be
 * fetched; it touches an activity's dialogs and a Toast, so it must run on a thread with a Looper,
 * normally the UI thread.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

//-----------------------------------------------------------------------------

final class ErrorToastRunnable implements Runnable
{
	final Radio76616 radio;
	
	//-------------------------------------------------------------------------
	
	ErrorToastRunnable(Radio76616 newRadio)
	{
		radio    = newRadio;
	}
	
	//-------------------------------------------------------------------------
	
	@Override public final void run()
	{
		radio.removeDialog(3);
	
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	//-------------------------------------------------------------------------
	
}
