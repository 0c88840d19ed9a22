/*
 * Fills Radio81460's track info fields from an AudioItem alone, leaving artist, album, year and
 * shoutcast blank, then saves them, marks track info as showing and swaps dialog 3 for dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio81460 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio81460 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfoRequest();
        // refreshTrackInfoState runs here before the fields are set, whereas TrackInfoListener
        // calls it after setting them.
        radio.refreshTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.saveTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
