/*
 * Callback for a track-info lookup on one audio item: it closes dialog 3, fills Radio85886's
 * track-info fields from the item and the returned TrackInfo, then sets showingTrackInfo and shows
 * dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio85886$TrackInfoListener implements TrackInfoCallback {
  final Radio85886 radio;
  final AudioItem item;

  Radio85886$TrackInfoListener(Radio85886 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    Radio85886.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // A null TrackInfo is allowed and leaves artist, album and year blank, so the dialog still
    // opens with the item's title and description.
    if (trackInfo != null) {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio85886.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio85886.access$5400(this.radio);
    radio.showDialog(2);
  }
}
