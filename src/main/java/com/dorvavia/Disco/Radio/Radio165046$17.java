/*
 * Runnable that shows the track-info dialog for one audio item with only its title and
 * description, leaving artist, album, year and the shoutcast field empty.
 */
package com.dorvavia.Disco.Radio;

final class Radio165046$17 implements
        Runnable {
            final Radio165046 radio;
            final AudioItem item;
        
            Radio165046$17(Radio165046 radio, AudioItem item) {
                this.radio = radio;
                this.item = item;
            }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio165046.resetTrackInfo(radio);
        // Here the dialog is prepared before the fields are filled in.
        Radio165046.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio165046.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
