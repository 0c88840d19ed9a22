package com.dorvavia.Disco.Radio;

/**
 * Replaces dialog 3 with dialog 2, filled from the fetched track info.
 */
final class Radio165045$16 implements TrackInfoCallback {
    final Radio165045 radio;
    final AudioItem item;

    Radio165045$16(Radio165045 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

      // clear dialog
      radio.removeDialog(3);
      Radio165045.access$5200(radio);

      // set field values
      radio.trackInfoTitle = item.title;

      // A null trackInfo empties artist, album and year rather than leaving the previous track's
      // values showing.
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

      // The shoutcast field is always cleared for this kind of item.
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      Radio165045.access$5000(radio);

      // show dialog
      radio.showingTrackInfo = true;
      Radio165045.access$5400(radio);
      radio.showDialog(2);
    }

  }
