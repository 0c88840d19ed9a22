package com.dorvavia.Disco.Radio;

/**
 * Fills the track info fields from a fetched result and shows dialog 2. A null result leaves
 * artist, album and year empty strings.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {

	private final Radio101870 radio;

	private final AudioItem item;

	TrackInfoDialogCallback(final Radio101870 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);

		// Show the track info data
		radio.dismissShowingLastTrackInfoDialog();

		radio.trackInfoTitle = item.c;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.c;
			radio.trackInfoAlbum = trackInfo.d;
			radio.trackInfoYear = trackInfo.e;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.d;
		radio.dismissShowingTrackInfoDialog();
		// The flag is set before showDialog(2), so it is already true when the dialog is built.
		radio.showingTrackInfo = true;
		radio.dismissShowingWaitForTrackInfoDialog();
		radio.showDialog(2);
	}
}
