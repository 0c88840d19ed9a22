/*
 * Receives StreamInfoTask results for one audio item: a result is passed, together with that item,
 * to a Radio85886 static helper, and an error only stores the returned HTML in lastBadHtml for
 * some reason codes, doing nothing otherwise.
 */
package com.dorvavia.Disco.Radio;

final class Radio85886$StreamInfoListener implements StreamInfoTask.ResultListener {
  final Radio85886 radio;
  final AudioItem item;

  Radio85886$StreamInfoListener(Radio85886 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    Radio85886.access$3100(this.radio, item, streamInfo);
  }

  @Override
  public final void onError(String html, int reason) {
    // Only error codes -3 and -1 keep the reported text
    switch (reason) {
    case -3:
    case -1:
      this.radio.lastBadHtml = html;
      break;
    }
  }
}
