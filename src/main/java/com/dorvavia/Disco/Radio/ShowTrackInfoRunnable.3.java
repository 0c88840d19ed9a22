/*
 * Shows track info for an audio item without fetched metadata: title and description come from the
 * item, every other field is blank, and dialog 3 is swapped for dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class ShowTrackInfoRunnable implements Runnable {
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.clearPendingTrackInfo();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.showTrackInfoText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
	ShowTrackInfoRunnable(Radio205887 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	final Radio205887 radio;
	final AudioItem item;
};
