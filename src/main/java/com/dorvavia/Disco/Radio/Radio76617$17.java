/*
 * Replaces dialog 3 with dialog 2, filling the radio's track info fields from the given item:
 * title and description come from it, while the other fields are set to empty strings.
 */
package com.dorvavia.Disco.Radio;

final class Radio76617$17
        implements Runnable {
    final Radio76617 radio;
    final AudioItem item;

    Radio76617$17(Radio76617 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio76617.access$5200(this.radio);
        Radio76617.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // The item supplies no artist, album, year or shoutcast data, so these fields are blanked
        // instead of keeping their earlier values.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio76617.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
