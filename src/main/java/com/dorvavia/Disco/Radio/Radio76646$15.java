/*
 * Passes a stream info lookup for one AudioItem back to Radio76646: a result goes to access$3100
 * with the item, and error codes -1 and -3 store the failed URL in lastBadHtml while other codes
 * are ignored.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoResultListener implements StreamInfoLoader.ResultListener {
  final Radio76646 this$0;
  final AudioItem item;
  
  TrackInfoResultListener(Radio76646 this$0, AudioItem item) {
this.this$0 = this$0;
this.item = item;
  }
  
  @Override
  public final void onResult(StreamInfo info) {
Radio76646.access$3100(this$0, item, info);
  }
  @Override
  public final void onFailure(String failedUrl, int errorCode) {
switch (errorCode) {
case -3:
case -1: {
this$0.lastBadHtml = failedUrl;
break;
} }
  }
}
