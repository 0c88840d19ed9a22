/*
 * Fills the track-info fields from the item alone, then shows dialog 2, as $16 does without a
 * lookup result. Here access$5400 runs before the fields are set, not after.
 */
package com.dorvavia.Disco.Radio;

final class Radio76613$17 implements Runnable {
   final AudioItem val$item;
   final Radio76613 this$0;

   Radio76613$17(Radio76613 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Radio76613.access$5200(this.this$0);
      Radio76613.access$5400(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Radio76613.access$5000(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
