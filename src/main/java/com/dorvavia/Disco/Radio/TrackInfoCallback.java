package com.dorvavia.Disco.Radio;

/**
 * Callback that receives track information for an audio item and shows it
 * in the track info dialog.
 * 
 */
final class TrackInfoCallback implements TrackInfoListener {

	final Radio252634		c;
	final AudioItem	item;
	
	TrackInfoCallback(Radio252634 c, AudioItem item) {
		this.c = c;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		c.removeDialog(3);
		c.clearTrackInfo();

		c.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			c.trackInfoArtist = trackInfo.artist;
			c.trackInfoAlbum = trackInfo.album;
			c.trackInfoYear = trackInfo.year;
		}
		else {
			c.trackInfoArtist = "";
			c.trackInfoAlbum = "";
			c.trackInfoYear = "";
		}
		c.trackInfoShoutcast = "";
		c.trackInfoDescription = item.description;
		// Fields must be assigned before this call so the dialog shows the new values.
		c.updateTrackInfoFields();
		c.showingTrackInfo = true;
		c.updateNowPlaying();
		c.showDialog(2);
	}
}
