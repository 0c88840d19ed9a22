/*
 * Opens dialog 2 showing only the item's title and description, with artist, album, year and
 * Shoutcast blank, after removing dialog 3. Unlike the callback, it calls access$5400 before the
 * fields are set.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoFallbackTask implements Runnable {
  final Radio76646 this$0;
  final AudioItem item;
  
  TrackInfoFallbackTask(Radio76646 this$0, AudioItem item) {
this.this$0 = this$0;
this.item = item;
  }
  
  @Override
  public final void run() {
this$0.removeDialog(3);
Radio76646.access$5200(this$0);
Radio76646.access$5400(this$0);
this$0.trackInfoTitle = item.title;
this$0.trackInfoArtist = "";
this$0.trackInfoAlbum = "";
this$0.trackInfoYear = "";
this$0.trackInfoShoutcast = "";
this$0.trackInfoDescription = item.description;
Radio76646.access$5000(this$0);
this$0.showingTrackInfo = true;
this$0.showDialog(2);
  }
}
