/*
 * Fills Radio85887's track-info fields for one AudioItem once a TrackInfo arrives: title and
 * description come from the item, artist, album and year from the TrackInfo or empty strings when
 * it is null, and shoutcast is blanked. Dialog 3 is closed and dialog 2 shown.
 */
package com.dorvavia.Disco.Radio;

final class Radio85887TrackInfoCallback
implements TrackInfoCallback {
	
	final Radio85887 radio;
	final AudioItem item;
	
	Radio85887TrackInfoCallback(Radio85887 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfoDisplay();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoDialog();
		radio.showDialog(2);
	}
	
}
