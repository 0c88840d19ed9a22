/*
 * Receives the outcome of a MetadataFetchTask for one track of a Radio76618: a StreamInfo result
 * goes with the track to Radio76618.access$3100, and for error codes -3 and -1 the returned HTML
 * is kept in lastFailedHtml, while other codes leave it unchanged.
 */
package com.dorvavia.Disco.Radio;

final class Radio76618$15 implements MetadataFetchTask.ResultListener {
  final Radio76618 this$0;
  final AudioItem val$track;

  Radio76618$15(Radio76618 radio, AudioItem track) {
    this$0 = radio;
    val$track = track;
  }

  @Override
  public final void onResult(StreamInfo streamInfo) {
    Radio76618.access$3100(this.this$0, this.val$track, streamInfo);
  }

  @Override
  public final void onError(String html, int errorCode) {
    if ((errorCode == -3) || (errorCode == -1))
      this.this$0.lastFailedHtml = html;
  }
}
