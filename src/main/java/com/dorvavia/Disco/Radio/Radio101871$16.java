/*
 * Callback that fills the radio's track-info fields from the item and the fetched TrackInfo,
 * removes dialog 3 and shows dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio101871$16 implements TrackInfoCallback {
   Radio101871$16(Radio101871 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   private final Radio101871 radio;
   private final AudioItem item;

   @Override
   public final void onResult(TrackInfo trackInfo) {
      radio.removeDialog(3);
      radio.setTitleForTrack();
      radio.trackInfoTitle = item.c;
      // A null TrackInfo blanks artist, album and year, so values from an earlier track never
      // show.
      if (trackInfo != null) {
         radio.trackInfoArtist = trackInfo.c;
         radio.trackInfoAlbum = trackInfo.d;
         radio.trackInfoYear = trackInfo.e;
      } else {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }

      // Always cleared here; this path fills no Shoutcast text.
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.d;
      radio.setTitleFromTrackInfo();
      radio.showingTrackInfo = true;
      radio.prepareTrackInfoDialog();
      radio.showDialog(2);
   }
}
