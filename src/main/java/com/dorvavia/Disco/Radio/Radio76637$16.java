package com.dorvavia.Disco.Radio;

/**
 * Fills the track info fields for one item and opens the dialog.
 */
final class Radio76637$16 implements TrackInfoCallback {
	final Radio76637 radio;
	final AudioItem item;

	Radio76637$16(Radio76637 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Close the progress dialog
		radio.removeDialog(3);

		radio.resetTrackInfo();

		radio.trackInfoTitle = item.title;

		// A null result leaves artist, album and year as empty strings, never null.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// This path has no Shoutcast data, so that field is always cleared.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoFields();

		// Set only after all fields are filled, before the views refresh and the dialog opens.
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoViews();

		// Show the track info dialog
		radio.showDialog(2);
	}
}
