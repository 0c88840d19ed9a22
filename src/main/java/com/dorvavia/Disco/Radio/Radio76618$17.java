/*
 * Shows dialog 2 for a track with no looked-up details: it removes dialog 3, fills the track-info
 * fields of Radio76618 from the track's title and description, blanks artist, album, year and
 * Shoutcast, and sets showingTrackInfo. Unlike Radio76618$16, it calls access$5400 before the
 * fields are set rather than after access$5000.
 */
package com.dorvavia.Disco.Radio;

final class Radio76618$17 implements Runnable {
  final Radio76618 this$0;
  final AudioItem val$track;

  Radio76618$17(Radio76618 radio, AudioItem track) {
    this$0 = radio;
    val$track = track;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Radio76618.access$5200(this.this$0);
    Radio76618.access$5400(this.this$0);
    this.this$0.trackInfoTitle = this.val$track.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    Radio76618.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
