/*
 * Shows dialog 2 with only the item's title and description filled in, after removing dialog 3 and
 * blanking artist, album, year and shoutcast.
 */
package com.dorvavia.Disco.Radio;

final class Radio76626$17 implements Runnable {
    final Radio76626 radio;
    final AudioItem item;

    Radio76626$17(Radio76626 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio76626.clearTrackInfo(radio);
        // Unlike the info-loaded callback, this prepares the dialog before the fields are set.
        Radio76626.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio76626.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
