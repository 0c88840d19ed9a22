/*
 * Receives the outcome of a StreamInfoTask: a result is passed with the item to the activity's
 * showTrackInfo, and an error keeps the returned HTML only for codes -3 and -1.
 */
package com.dorvavia.Disco.Radio;

final class StreamInfoResultListener implements StreamInfoTask.ResultListener {
  final Radio76625 radio;
  final AudioItem item;

  StreamInfoResultListener(final Radio76625 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(final StreamInfo info) {
    radio.showTrackInfo(item, info);
  }

  @Override
  public final void onError(final String html, final int code) {
    // Only these two error codes keep the returned page
    if (code == -3 || code == -1) {
      radio.lastBadHtml = html;
    }
  }
}
