package com.dorvavia.Disco.Radio;

/**
 * Fallback that shows track info from the item's own title and description.
 */
final class Radio76637$17 implements Runnable {
	final Radio76637 radio;
	final AudioItem item;

	Radio76637$17(Radio76637 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Close the progress dialog
		radio.removeDialog(3);

		radio.resetTrackInfo();
		// Views refresh here before the title and description are set; updateTrackInfoFields()
		// applies those below.
		radio.refreshTrackInfoViews();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoFields();

		radio.showingTrackInfo = true;
		// Show the track info dialog
		radio.showDialog(2);
	}
}
