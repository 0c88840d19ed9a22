package com.dorvavia.Disco.Radio;

/**
 * Shows the track info dialog with only the audio item's own title and description.
 * 
 */
final class Radio81457$17 implements Runnable {

	/**
	 * create a task to show the track info dialog for an audio item.
	 * @param r activity in which to show the info.
	 * @param i audio item whose info is shown.
	 */
	Radio81457$17(final Radio81457 r, final AudioItem i) {
		radio = r;
		item = i;
	}

	/**
	 * Show the track info dialog for the given audio item.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		
		// Update the dialog
		radio.refreshTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();

		// The flag is set before showDialog(2), as in the callback that shows retrieved track
		// info.
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}

	private final AudioItem item;
	private final Radio81457 radio;
}
