/*
 * Fills the track-info fields of a Radio76618 when track info arrives for one track, then shows
 * dialog 2. It removes dialog 3 and calls access$5200, takes title and description from the track
 * and artist, album and year from trackInfo, and blanks the Shoutcast field. It then calls
 * access$5000, sets showingTrackInfo and calls access$5400 before showing the dialog.
 */
package com.dorvavia.Disco.Radio;

final class Radio76618$16 implements TrackInfoCallback {
  final Radio76618 this$0;
  final AudioItem val$track;

  Radio76618$16(Radio76618 radio, AudioItem track) {
    this$0 = radio;
    val$track = track;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.this$0.removeDialog(3);
    Radio76618.access$5200(this.this$0);
    this.this$0.trackInfoTitle = this.val$track.title;
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    Radio76618.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio76618.access$5400(this.this$0);
    this.this$0.showDialog(2);
  }
}
