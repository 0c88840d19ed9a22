/*
 * Fills the track-info fields of a Radio81456 from a TrackInfoCallback result for one AudioItem,
 * then removes dialog 3 and shows dialog 2. Title and description always come from the item, and
 * shoutcast is always blank.
 */
package com.dorvavia.Disco.Radio;

final class Radio81456$16 implements TrackInfoCallback {
	final Radio81456 radio;
	
	final AudioItem item;
	
	Radio81456$16(Radio81456 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	
	@Override
	@SuppressWarnings("deprecation")
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio81456.access$5200(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year, so no values from an earlier track remain.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio81456.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		Radio81456.access$5400(this.radio);
		this.radio.showDialog(2);
	}
}
