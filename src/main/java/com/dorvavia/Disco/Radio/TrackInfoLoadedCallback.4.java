/*
 * Callback that fills the activity's track-info fields from the item and the loaded TrackInfo,
 * then replaces dialog 3 with dialog 2. A null TrackInfo blanks artist, album and year rather than
 * leaving earlier values in place, and the stream field is always cleared.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoLoadedCallback implements
    TrackInfoCallback {
  final Radio76625 radio;
  final AudioItem item;

  TrackInfoLoadedCallback(Radio76625 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info) {
    radio.removeDialog(3);
    radio.clearLastBadHtml();
    radio.trackInfoTitle = item.title;
    if (info != null) {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.markLoadStartTime();
    radio.showingTrackInfo = true;
    radio.finishInitializing();
    radio.showDialog(2);
  }
}
