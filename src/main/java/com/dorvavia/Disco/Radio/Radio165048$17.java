/*
 * Opens dialog 2 for one AudioItem showing only its title and description, after setting artist,
 * album, year and shoutcast to empty strings.
 */
package com.dorvavia.Disco.Radio;

final class Radio165048$17 implements Runnable {

    final com.dorvavia.Disco.Radio.Radio165048 radio;
    final AudioItem item;

    Radio165048$17(com.dorvavia.Disco.Radio.Radio165048 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Radio165048.access$5200(radio);

        // Here access$5400 runs before the fields are set, whereas in Radio165048$16 it runs after
        // them.
        Radio165048.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio165048.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
