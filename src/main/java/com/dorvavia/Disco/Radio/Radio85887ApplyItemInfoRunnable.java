/*
 * Fills the track-info fields of a Radio85887 from an AudioItem's title and description alone,
 * blanking artist, album, year and shoutcast, then closes dialog 3, updates the views and shows
 * dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio85887ApplyItemInfoRunnable
implements Runnable {
	
	final Radio85887 radio;
	final AudioItem item;
	
	Radio85887ApplyItemInfoRunnable(Radio85887 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfoDisplay();
		radio.refreshTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
