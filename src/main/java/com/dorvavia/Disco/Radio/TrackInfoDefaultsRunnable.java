package com.dorvavia.Disco.Radio;

/**
 * A fallback that takes only the item's title and description, leaves the other fields empty,
 * then finishes like a successful load.
 */
final class TrackInfoDefaultsRunnable implements Runnable {
	final Radio81459 radio;
	final AudioItem item;

	TrackInfoDefaultsRunnable(Radio81459 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		radio.clearPendingTrackInfoItem();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackComment = "";
		radio.trackDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.trackInfoLoaded = true;
		radio.showDialog(2);
	}
}
