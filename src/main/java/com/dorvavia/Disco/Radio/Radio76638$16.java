/*
 * Callback for a track-info lookup that removes dialog 3, fills Radio76638's track fields from the
 * item and the result, and shows dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio76638$16 implements TrackInfoCallback {
    final Radio76638 radio;
    final AudioItem item;

    Radio76638$16(Radio76638 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
      radio.removeDialog(3);
      radio.dismissTrackInfoDialog();
      radio.trackInfoTitle = item.title;
      // A null result blanks artist, album and year, so values from an earlier track are not
      // shown.
      if (trackInfo != null) {
        radio.trackInfoArtist = trackInfo.artist;
        radio.trackInfoAlbum = trackInfo.album;
        radio.trackInfoYear = trackInfo.year;
      }
      else {
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.showBackButton();
      radio.showingTrackInfo = true;
      radio.prepareTrackInfoDialog();
      radio.showDialog(2);
    }
}
