/*
 * Fills radio's track-info fields from trackInfo, leaving artist, album and year blank when it is
 * null. It then updates the views, marks the info as showing, starts the refresh and replaces
 * dialog 3 with dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio76629$16 implements TrackInfoCallback
{
	final Radio76629 radio;
	final AudioItem item;

	Radio76629$16(Radio76629 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio76629.clearTrackInfo(radio);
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
		Radio76629.updateTrackViews(radio);
		radio.showingTrackInfo = true;
		Radio76629.startTrackInfoRefresh(radio);
		radio.showDialog(2);
	}
}
