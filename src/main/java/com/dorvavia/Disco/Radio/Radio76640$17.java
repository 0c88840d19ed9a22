/*
 * Shows track info for one item from only its title and description, clearing artist, album, year
 * and Shoutcast text, then opens dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio76640$17 implements Runnable {
    final Radio76640 radio;
    final AudioItem item;

    Radio76640$17(Radio76640 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio76640.clearTrackInfoViews(this.radio);
        // Here, unlike the TrackInfoCallback path, prepareTrackInfoDialog runs before the fields
        // are filled.
        Radio76640.prepareTrackInfoDialog(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio76640.updateTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
