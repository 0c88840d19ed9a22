package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76635$18 implements Runnable
{
	final Radio76635 this$0;

	Radio76635$18(final Radio76635 radio)
	{
	  this.this$0 = radio;
	}

	@Override
   public final void run()
   {
      // Closes dialog 3 and reports the failure with a toast instead.
      this$0.removeDialog(3);
      Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
