/*
 * Fills the radio's track-info fields for one audio item from a fetched result, applies them, then
 * removes the dialog with id 3 and shows the one with id 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio76612$16 implements TrackInfoCallback {
    final Radio76612 radio;
    final AudioItem item;

    Radio76612$16(Radio76612 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.hideKeyboard();
        radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared for every result.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.applyTrackInfo();
        radio.showingTrackInfo = true;
        radio.resetTrackInfoDialog();
        radio.showDialog(2);
    }
}
