/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76613$18 implements Runnable {
   final Radio76613 this$0;

   Radio76613$18(Radio76613 radio) {
      this.this$0 = radio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
