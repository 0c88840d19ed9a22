/*
 * Shows dialog 2 for an item with only its title and description, and clears the other fields.
 * Unlike the callback, it prepares the dialog before setting the fields.
 */
package com.dorvavia.Disco.Radio;

final class Radio165041TrackInfoRunnable implements Runnable {
	final Radio165041 radio;
	final AudioItem item;

	Radio165041TrackInfoRunnable(Radio165041 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
