/*
 * Fills the radio's track fields from a TrackInfo result and the stored item, then removes dialog
 * 3, sets showingTrackInfo and shows dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio76619$16 implements TrackInfoCallback {
	Radio76619$16(Radio76619 trackInfoTask, AudioItem item) {
		super();
		this.radio = trackInfoTask;
		this.item = item; 
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);

		Radio76619.access$5200(radio);
		radio.trackTitle = item.title;
		// A null result blanks artist, album and year instead of leaving the earlier values in
		// place.
		if (info != null) {
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
			radio.trackYear = info.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";				
		}
		radio.trackComment = "";
		radio.trackLocation = item.location;
		Radio76619.access$5000(radio);

		radio.showingTrackInfo = true;
		Radio76619.access$5400(radio);
		radio.showDialog(2);	
	}

	final Radio76619 radio;
	final AudioItem item;
}
