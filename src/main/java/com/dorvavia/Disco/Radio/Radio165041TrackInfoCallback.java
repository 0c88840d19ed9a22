/*
 * Fills track info for one item and swaps dialog 3 for dialog 2. Artist, album and year come from
 * the lookup, or are empty when it returned null.
 */
package com.dorvavia.Disco.Radio;

final class Radio165041TrackInfoCallback implements TrackInfoCallback {
	final Radio165041 radio;
	final AudioItem item;

	Radio165041TrackInfoCallback(Radio165041 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		radio.removeDialog(3);
		// Reset first so values from an earlier track do not survive.
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		if (track != null) {
			radio.trackInfoArtist = track.artist;
			radio.trackInfoAlbum = track.album;
			radio.trackInfoYear = track.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

}
