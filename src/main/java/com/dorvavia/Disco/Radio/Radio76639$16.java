/*
 * Fills the radio's track-info fields for one AudioItem when track info arrives, then removes
 * dialog 3 and shows dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio76639$16 implements com.dorvavia.Disco.Radio.TrackInfoCallback {

    final Radio76639 radio;
    final AudioItem item;

    Radio76639$16(Radio76639 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio76639.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // When trackInfo is null, artist, album and year are set to empty strings so the dialog
        // never shows values left from an earlier item.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast text is always cleared on this path, whether or not track info came back.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio76639.access$5000(this.radio);
        // The flag is set before showDialog(2) so that it already holds when the dialog is built.
        this.radio.showingTrackInfo = true;
        Radio76639.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
