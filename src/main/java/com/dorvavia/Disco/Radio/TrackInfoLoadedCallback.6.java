/*
 * When track info arrives it fills the track fields of Radio85888, taking artist, album and year
 * from the TrackInfo and the title and description from the AudioItem. It then sets trackInfoReady
 * and replaces dialog 3 with dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoLoadedCallback implements TrackInfoListener {
	final Radio85888 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio85888 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio85888.access$5200(radio);
		radio.trackTitle = item.title;
		
		// A null result gives empty strings rather than nulls, the same defaults
		// ShowTrackInfoRunnable uses.
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		}
		else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}

		radio.trackComment = "";
		radio.trackDescription = item.description;
		Radio85888.access$5000(radio);
		radio.trackInfoReady = true;
		Radio85888.access$5400(radio);
		radio.showDialog(2);
	}

}
