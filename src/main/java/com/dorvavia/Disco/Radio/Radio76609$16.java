/*
 * Track-info callback for one Radio76609 and AudioItem that removes dialog 3, fills the radio's
 * trackInfo fields from the item and the TrackInfo, and then shows dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio76609$16 implements TrackInfoCallback {
    final Radio76609 radio;
    final AudioItem item;

    Radio76609$16(Radio76609 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio76609.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null; the
        // shoutcast text is cleared in both cases.
        if(trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio76609.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio76609.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
