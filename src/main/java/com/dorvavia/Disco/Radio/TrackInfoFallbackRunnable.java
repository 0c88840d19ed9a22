package com.dorvavia.Disco.Radio;

/** Shows the track info dialog with the item's own title and description only. */
final class TrackInfoFallbackRunnable implements java.lang.Runnable {

	private final Radio101870 radio;

	private final AudioItem item;

	TrackInfoFallbackRunnable(final Radio101870 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		// Show the track info data
		radio.dismissShowingLastTrackInfoDialog();
		// Closes both earlier dialogs before the fields are reset.
		radio.dismissShowingWaitForTrackInfoDialog();

		radio.trackInfoTitle = item.c;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.d;
		radio.dismissShowingTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
