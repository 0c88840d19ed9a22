/*
 * Shows dialog 2 for one AudioItem with only its title and description, leaving the artist, album,
 * year and shoutcast fields empty.
 */
package com.dorvavia.Disco.Radio;

final class Radio165047$17 implements Runnable {
    final Radio165047 radio;
    final AudioItem item;

    Radio165047$17(Radio165047 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio165047.access$5200(radio);
        // Unlike the TrackInfoCallback path, access$5400 runs here before the fields are filled.
        Radio165047.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio165047.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
