/*
 * Runnable that replaces dialog 3 with dialog 2, showing the item's title and description with
 * artist, album, year and stream fields blanked, and flags the activity as showing track info.
 */
package com.dorvavia.Disco.Radio;

final class ShowTrackInfoRunnable implements Runnable {
  final Radio76625 radio;
  final AudioItem item;

  ShowTrackInfoRunnable(Radio76625 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.clearLastBadHtml();
    radio.finishInitializing();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.markLoadStartTime();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
