/*
 * Runnable that closes dialog 3, fills Radio85886's track-info fields with only the item's title
 * and description while blanking artist, album, year and Shoutcast, then sets showingTrackInfo and
 * shows dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio85886$ShowUnknownTrackInfo implements Runnable {
  final Radio85886 radio;
  final AudioItem item;

  Radio85886$ShowUnknownTrackInfo(Radio85886 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Radio85886.access$5200(this.radio);
    Radio85886.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio85886.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
