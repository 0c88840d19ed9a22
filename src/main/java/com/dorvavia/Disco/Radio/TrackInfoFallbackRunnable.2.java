/*
 * Runnable that fills the radio's track info from the audio item alone, blanking artist, album,
 * year and Shoutcast text, refreshes the views, then swaps dialog 3 for dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoFallbackRunnable implements Runnable {

	final Radio252636 radio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Radio252636 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
