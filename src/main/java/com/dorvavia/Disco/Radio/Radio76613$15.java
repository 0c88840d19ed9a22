/*
 * Listens for the result of a metadata fetch for one AudioItem. It records failing stream URLs on
 * the activity and hands fetched Shoutcast metadata to the activity together with that item.
 */
package com.dorvavia.Disco.Radio;

final class Radio76613$15 implements MetadataFetchTask.ResultListener {
   final AudioItem item;
   final Radio76613 this$0;

   Radio76613$15(Radio76613 radio, AudioItem item) {
      this.this$0 = radio;
      this.item = item;
   }

   @Override
   public final void onStatus(String url, int metadataWaitIntervalMillis) {
      // Only the codes -3 and -1 mark the URL as lastBadUrl. Any other interval leaves it
      // unchanged.
      if(metadataWaitIntervalMillis == -3 || metadataWaitIntervalMillis == -1) {
         this.this$0.lastBadUrl = url;
      }

   }

   @Override
   public final void onMetadata(ShoutcastInfo shoutcastInfo) {
      Radio76613.access$3100(this.this$0, this.item, shoutcastInfo);
   }
}
