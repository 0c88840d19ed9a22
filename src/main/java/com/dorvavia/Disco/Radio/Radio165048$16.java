/*
 * When track info arrives for one AudioItem, it closes dialog 3, fills the radio's trackInfo
 * fields and opens dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio165048$16 implements TrackInfoCallback {

    final com.dorvavia.Disco.Radio.Radio165048 radio;
    final AudioItem item;

    Radio165048$16(com.dorvavia.Disco.Radio.Radio165048 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);

        Radio165048.access$5200(radio);

        // Title and description always come from the item, while artist, album and year come from
        // info.
        radio.trackInfoTitle = item.title;

        // A null info sets artist, album and year to empty strings, so none keeps the value of an
        // earlier item.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio165048.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio165048.access$5400(radio);
        radio.showDialog(2);
    }
}
