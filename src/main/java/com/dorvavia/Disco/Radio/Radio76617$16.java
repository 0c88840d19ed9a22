package com.dorvavia.Disco.Radio;

final class Radio76617$16
        implements TrackInfoCallback {
    final Radio76617 radio;
    final AudioItem item;

    Radio76617$16(Radio76617 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo mTrackInfo) {
        this.radio.removeDialog(3);
        Radio76617.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year, so values from a previous track are not
        // shown.
        if (mTrackInfo != null) {
            this.radio.trackInfoArtist = mTrackInfo.artist;
            this.radio.trackInfoAlbum = mTrackInfo.album;
            this.radio.trackInfoYear = mTrackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for these items.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio76617.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio76617.access$5400(this.radio);
        // Dialog 3 is removed before dialog 2 is shown.
        this.radio.showDialog(2);
    }
}
