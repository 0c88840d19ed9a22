/*
 * Fills the track-info fields of a Radio165047 from a lookup for one AudioItem, then swaps dialog
 * 3 for dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio165047$16 implements TrackInfoCallback {
    final Radio165047 radio;
    final AudioItem item;

    Radio165047$16(Radio165047 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        Radio165047.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // Title and description always come from the item, while artist, album and year fall back
        // to empty strings when no track info arrived.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio165047.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio165047.access$5400(radio);
        radio.showDialog(2);
    }
}
