package com.dorvavia.Disco.Radio;

import android.widget.Toast;

/**
 * Reports a failed track info lookup.
 */
final class Radio165045$18 implements Runnable {
    final Radio165045 radio;

    Radio165045$18(Radio165045 radio) {
      this.radio = radio;
    }

    @Override
    public final void run() {
      // remove wait dialog if necessary
      radio.removeDialog(3);
      // Dialog 3 is removed first so the toast is not hidden behind it.
      Toast.makeText(radio, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
    }

  }
