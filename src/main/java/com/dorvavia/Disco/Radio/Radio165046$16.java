/*
 * Callback that fills the radio's track-info fields for one audio item and shows dialog 2; title
 * and description always come from the item, while artist, album and year come from the result.
 */
package com.dorvavia.Disco.Radio;

final class Radio165046$16 implements
        TrackInfoCallback {
            final Radio165046 radio;
            final AudioItem item;

        Radio165046$16(Radio165046 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        radio.removeDialog(3);
        Radio165046.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null result is accepted; artist, album and year then become empty strings.
        if (ti != null) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio165046.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        
            // Every field is set and the views updated before the dialog is prepared and shown.
            Radio165046.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
