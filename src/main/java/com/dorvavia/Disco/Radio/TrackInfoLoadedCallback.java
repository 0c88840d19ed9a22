package com.dorvavia.Disco.Radio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio205885 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio205885 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed first, and all trackInfo fields are set before showDialog(2).
		radio.removeDialog(3);
		radio.stopMessageLoopHnd();
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			// A null result clears artist, album and year so values from an earlier track are not
			// kept.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.notifyTrackChange();
		radio.showingTrackInfo = true;
		radio.finishTrackInfoRequest();
		radio.showDialog(2);
	}
}
