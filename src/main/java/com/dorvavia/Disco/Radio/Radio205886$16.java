/*
 * Fills the track info fields of Radio205886 from a lookup result for one item, then shows dialog
 * 2 after removing dialog 3. A null result blanks artist, album and year; the title and
 * description always come from the item.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	Radio205886 radio;
	
	AudioItem item;
	
	TrackInfoLoadedCallback(Radio205886 radio, AudioItem item) {
		this.radio = radio;
		
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		
		radio.afterTrackInfoLookup();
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
		radio.displayTrackInfo();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
