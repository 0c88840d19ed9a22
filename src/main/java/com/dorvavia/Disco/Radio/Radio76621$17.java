/*
 * Does the same dialog swap as Radio76621$16 but with no TrackInfo. The title and description come
 * from the item, every other track-info field is set to an empty string, and then dialog 2 is
 * shown.
 */
package com.dorvavia.Disco.Radio;

final class Radio76621$17 implements Runnable {
    final Radio76621 radio;
    final AudioItem item;

    Radio76621$17(Radio76621 p_radio, AudioItem p_item)
    {
        this.radio = p_radio;
        this.item = p_item;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Radio76621.access$5200(this.radio);
        Radio76621.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio76621.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
