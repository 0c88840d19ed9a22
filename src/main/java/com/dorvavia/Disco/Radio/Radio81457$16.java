package com.dorvavia.Disco.Radio;

/**
 * Shows the track info dialog upon retrieval of track info.
 * Leaves artist, album and year empty if no track info could be retrieved.
 * 
 */
final class Radio81457$16 implements TrackInfoCallback {

	/**
	 * create a listener to show track info upon its retrieval.
	 * @param r activity in which to show the info.
	 * @param i audio item whose info is shown.
	 */
	Radio81457$16(final Radio81457 r, final AudioItem i) {
		radio = r;
		item = i;
	}

	/**
	 * Display track info for the given audio item.
	 * 
	 * @param info object containing the retrieved track info, or null.
	 */
	@Override
	public void onTrackInfo(final TrackInfo info) {
		
		// removeDialog() drops the cached dialog 3, so it is rebuilt if shown again, before dialog
		// 2 opens.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		
		// Update the dialog
		radio.trackInfoTitle = item.title;
		
		// With no track info, the fields get empty strings rather than null, so the views show
		// blanks.
		if(info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year; 
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();

		// The flag and all fields are set before dialog 2 is refreshed and shown.
		radio.showingTrackInfo = true;
		
		radio.refreshTrackInfoDialog();
		radio.showDialog(2);
	}

	private final AudioItem item;
	private final Radio81457 radio;
}
