package com.dorvavia.Disco.Radio;

final class Radio76647$16 implements TrackInfoCallback {

	final Radio76647 radio;
	final AudioItem item;

	Radio76647$16(Radio76647 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Dialog 3 is removed before dialog 2 is shown with the new track details.
		radio.removeDialog(3);
		
		radio.finishTrackInfoLookup();

		radio.trackTitle = item.title;

		// Empty strings, not nulls, replace the previous track's artist, album and year when no
		// info came back.
		if (trackInfo != null) {

			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;

		} else {

			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";

		}

		// Title and description always come from the item, whatever the lookup returned.
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;

		radio.prepareTrackInfoDialog();

		radio.showingTrackInfo = true;

		radio.updateNotification();
		radio.showDialog(2);
	}

}
