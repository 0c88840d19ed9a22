/*
 * Fills the radio's track-info fields once track info arrives for one item, then refreshes the
 * views and opens dialog 2 after removing dialog 3.
 */
package com.dorvavia.Disco.Radio;

final class Radio76640$16 implements TrackInfoCallback {
    final Radio76640 radio;
    final AudioItem item;

    Radio76640$16(Radio76640 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio76640.clearTrackInfoViews(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year to empty strings, so no values from a
        // previous track stay on screen.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Always cleared, since this path carries no Shoutcast data.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio76640.updateTrackInfoViews(this.radio);
        // The fields and views are set before the dialog is prepared and shown, so it opens with
        // the new values.
        this.radio.showingTrackInfo = true;
        Radio76640.prepareTrackInfoDialog(this.radio);
        this.radio.showDialog(2);
    }
}
