/*
 * Runnable that shows the track-info dialog with only the item's fields filled, blanking artist,
 * album, year and Shoutcast text.
 */
package com.dorvavia.Disco.Radio;

final class Radio101871$17 implements Runnable {
   Radio101871$17(Radio101871 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   private final Radio101871 radio;
   private final AudioItem item;

   @Override
   public final void run() {
      radio.removeDialog(3);
      radio.setTitleForTrack();
      // Runs before the fields below are set, unlike the callback in Radio101871$16.
      radio.prepareTrackInfoDialog();
      radio.trackInfoTitle = item.c;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.d;
      radio.setTitleFromTrackInfo();
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
