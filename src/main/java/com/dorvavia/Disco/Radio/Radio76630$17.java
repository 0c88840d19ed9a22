/*
 * Runnable that fills the radio object's track info fields from the audio item alone, clearing
 * artist, album, year and the shoutcast field, and then shows dialog 2 after removing dialog 3.
 */
package com.dorvavia.Disco.Radio;

/*******************************************************************************************
 * Shows the track info dialog with only the audio item's own title and description.
 *******************************************************************************************/
final class Radio76630$17 implements Runnable {
    @SuppressWarnings("UnusedDeclaration")
    private final AudioItem item;
    final Radio76630 radio;

    Radio76630$17(final Radio76630 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio76630.access$5200(radio);
        Radio76630.access$5400(radio);
        radio.trackInfoTitle = item.title;
        // Clearing these fields keeps values from an earlier lookup from appearing next to this
        // item's title.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio76630.access$5000(radio);
        radio.trackInfoLoaded = true;
        radio.showDialog(2);
    }
}
