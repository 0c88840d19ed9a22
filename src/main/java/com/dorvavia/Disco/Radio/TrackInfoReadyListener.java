/*
 * Callback for fetched track info that closes dialog 3, refreshes the source buttons, fills the
 * radio's track-info fields from the audio item and the result, then prepares and shows dialog 2
 * with showingTrackInfo set.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoReadyListener implements TrackInfoCallback {
	
	final Radio205888 radio;
	final AudioItem item;
	
	TrackInfoReadyListener(Radio205888 radio, AudioItem item) {
		
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
				
		radio.removeDialog(3);
		
		radio.updateTrackSourceButtons();
		
		radio.trackInfoTitle = item.title;
		// With a null result, artist, album and year are cleared rather than left from an earlier
		// track.
		if(trackInfo != null) {						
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
		radio.updateTrackInfo();
		
		radio.showingTrackInfo = true;
		radio.prepareTrackDialog();
		radio.showDialog(2);
	}
}
