package com.dorvavia.Disco.Radio;

/**
 * Shows the track info dialog with only the item's title and description.
 * 
 */
final class ShowTrackInfoTask implements Runnable {
	final Radio252634		c;
	final AudioItem item;

	ShowTrackInfoTask(Radio252634 c, AudioItem item) {
		this.c = c;
		this.item = item;
	}

	/**
	 * Shows the dialog.
	 */
	@Override
	public final void run() {
		c.removeDialog(3);
		c.clearTrackInfo();
		// Unlike TrackInfoCallback, this refresh runs before the fields are set and before
		// showingTrackInfo becomes true.
		c.updateNowPlaying();
		c.trackInfoTitle = item.title;
		c.trackInfoArtist = "";
		c.trackInfoAlbum = "";
		c.trackInfoYear = "";
		c.trackInfoShoutcast = "";
		c.trackInfoDescription = item.description;
		c.updateTrackInfoFields();
		c.showingTrackInfo = true;
		c.showDialog(2);
	}
}
