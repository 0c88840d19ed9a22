package com.dorvavia.Disco.Radio;

/**
 * Fallback that keeps only the item's title and description and empties every other trackInfo
 * field.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Radio205885 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio205885 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.stopMessageLoopHnd();
		// Same steps as TrackInfoLoadedCallback, except the request is finished before the fields
		// are set.
		radio.finishTrackInfoRequest();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.notifyTrackChange();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
