/*
 * Runnable for one Radio76609 and AudioItem that removes dialog 3 and shows dialog 2 with just the
 * item's title and description, the other trackInfo fields blank.
 */
package com.dorvavia.Disco.Radio;

final class Radio76609$17 implements Runnable {
    final Radio76609 radio;
    final AudioItem item;

    Radio76609$17(Radio76609 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio76609.access$5200(this.radio);
        // Unlike the TrackInfo callback, access$5400 is called here before the fields are filled.
        Radio76609.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio76609.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
