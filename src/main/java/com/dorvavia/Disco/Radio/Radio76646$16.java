/*
 * Shows track info for an item when a TrackInfo lookup completes. It removes dialog 3, copies
 * artist, album and year into Radio76646's trackInfo fields, or blanks them when the result is
 * null, and then opens dialog 2. Title and description always come from the item, and the
 * Shoutcast field is always cleared.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
  final Radio76646 this$0;
  final AudioItem item;
  
  TrackInfoLoadedCallback(Radio76646 this$0, AudioItem item) {
this.this$0 = this$0;
this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
this$0.removeDialog(3);
Radio76646.access$5200(this$0);
this$0.trackInfoTitle = item.title;
if (trackInfo != null) {
  this$0.trackInfoArtist = trackInfo.artist;
  this$0.trackInfoAlbum = trackInfo.album;
  this$0.trackInfoYear = trackInfo.year;
} else {
  this$0.trackInfoArtist = "";
  this$0.trackInfoAlbum = "";
  this$0.trackInfoYear = "";
}
this$0.trackInfoShoutcast = "";
this$0.trackInfoDescription = item.description;
Radio76646.access$5000(this$0);
this$0.showingTrackInfo = true;
Radio76646.access$5400(this$0);
this$0.showDialog(2);
  }
}
