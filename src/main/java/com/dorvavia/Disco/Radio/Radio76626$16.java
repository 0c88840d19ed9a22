/*
 * Fills the radio's track-info fields for one item from loaded info, then shows dialog 2 in place
 * of dialog 3.
 */
package com.dorvavia.Disco.Radio;

final class Radio76626$16 implements TrackInfoCallback {
    final Radio76626 radio;
    final AudioItem item;

    Radio76626$16(Radio76626 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        radio.removeDialog(3);
        Radio76626.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // With null info, artist, album and year become empty strings, while title and description
        // still come from the item.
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
        Radio76626.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio76626.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
