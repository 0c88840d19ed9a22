package com.dorvavia.Disco.Radio;

/**
 * Same display as the track info callback, but with no lookup result: only title and description
 * come from the item.
 */
final class Radio165045$17 implements Runnable {
    final Radio165045 radio;
    final AudioItem item;

    Radio165045$17(Radio165045 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void run() {

      // clear dialog
      radio.removeDialog(3);
      Radio165045.access$5200(radio);

      // set field values
      Radio165045.access$5400(radio);
      radio.trackInfoTitle = item.title;
      // Cleared so fields from a previously shown item do not carry over.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      Radio165045.access$5000(radio);

      // show dialog
      radio.showingTrackInfo = true;
      radio.showDialog(2);
    }
  }
