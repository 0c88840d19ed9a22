/*
 * Runnable that shows dialog 2 with only the item's title and description, clearing artist, album,
 * year and shoutcast after it closes dialog 3 and refreshes the source buttons.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoUpdater implements Runnable {

	final Radio205888 radio;
	final AudioItem item;
	
	TrackInfoUpdater(Radio205888 radio, AudioItem item) {
		
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
				
		radio.removeDialog(3);
		
		radio.updateTrackSourceButtons();
		// Here the dialog is prepared before the fields are set, whereas TrackInfoReadyListener
		// prepares it afterwards.
		radio.prepareTrackDialog();
		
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
