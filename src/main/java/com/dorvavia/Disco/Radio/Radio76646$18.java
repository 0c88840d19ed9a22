/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, so it has to
 * run on the UI thread.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
  final Radio76646 this$0;
  TrackInfoErrorToast(Radio76646 this$0) {
this.this$0 = this$0;
  }
  @Override
  public final void run() {
this$0.removeDialog(3);
Toast.makeText(this$0, R.string.unable_to_get_track_info, 
               Toast.LENGTH_LONG).show();
  }
}
