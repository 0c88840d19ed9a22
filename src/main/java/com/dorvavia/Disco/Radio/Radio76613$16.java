/*
 * Receives a track-info lookup result for one item. It closes dialog 3, fills the activity's
 * trackInfo fields from the item and the result, and shows dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio76613$16 implements TrackInfoCallback {
   final AudioItem val$item;
   final Radio76613 this$0;

   Radio76613$16(Radio76613 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void run(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Radio76613.access$5200(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null result sets artist, album and year to empty strings instead of null, so dialog 2
      // gets text either way. The Shoutcast field is cleared in both cases.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Radio76613.access$5000(this.this$0);
      this.this$0.showingTrackInfo = true;
      Radio76613.access$5400(this.this$0);
      this.this$0.showDialog(2);
   }
}
