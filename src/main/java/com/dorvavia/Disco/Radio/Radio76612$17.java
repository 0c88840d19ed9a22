/*
 * Shows the track-info dialog for one audio item using only its title and description, with the
 * other fields blanked.
 */
package com.dorvavia.Disco.Radio;

final class Radio76612$17 implements Runnable {
    final Radio76612 radio;
    final AudioItem item;

    Radio76612$17(Radio76612 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideKeyboard();
        // Resets the dialog before the fields are set, whereas the fetched-result path resets it
        // after applying them.
        radio.resetTrackInfoDialog();
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.applyTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
