/*
 * Shows track info for an item without a lookup result. It removes dialog 3, sets only the item's
 * title and description, blanks the other track fields and shows dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio76638$17 implements Runnable {
    final Radio76638 radio;
    final AudioItem item;

    Radio76638$17(Radio76638 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }

    @Override
    public final void run() {
      radio.removeDialog(3);
      radio.dismissTrackInfoDialog();
      radio.prepareTrackInfoDialog();
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.showBackButton();
      radio.showingTrackInfo = true;
      radio.showDialog(2);
    }
}
