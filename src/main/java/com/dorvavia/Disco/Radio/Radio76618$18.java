/*
 * Removes dialog 3 of a Radio76618 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.dorvavia.Disco.Radio;

import android.widget.Toast;

final class Radio76618$18 implements Runnable {
  final Radio76618 this$0;

  Radio76618$18(Radio76618 radio) {
    this$0 = radio;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
