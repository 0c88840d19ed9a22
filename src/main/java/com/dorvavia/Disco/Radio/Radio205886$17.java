/*
 * Shows track info for one item with only its title and description, leaving artist, album, year
 * and the shoutcast field empty. Unlike the lookup callback, it calls prepareTrackInfoDialog
 * before setting those fields.
 */
package com.dorvavia.Disco.Radio;

final class ShowTrackInfoRunnable implements Runnable {
	Radio205886 radio;
	
	AudioItem item;
	
	ShowTrackInfoRunnable(Radio205886 radio, AudioItem item) {
		this.radio = radio;
		
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		
		radio.afterTrackInfoLookup();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.displayTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
