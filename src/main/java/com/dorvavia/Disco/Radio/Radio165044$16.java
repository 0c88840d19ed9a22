/*
 * Fills the radio screen's track-info fields for one item from a TrackInfo result, then opens
 * dialog 2 after clearing dialog 3 and the old clipboard.
 */
package com.dorvavia.Disco.Radio;

final class Radio165044$16 implements TrackInfoCallback {

	final Radio165044 radio;
	final AudioItem item;

	Radio165044$16(Radio165044 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo streamInfo) {
		radio.removeDialog(3);
		radio.removeTrackInfoClipboard();

		radio.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year blanked so that
		// nothing carries over from an earlier track.
		if (streamInfo != null) {
			radio.trackInfoArtist = streamInfo.artist;
			radio.trackInfoAlbum = streamInfo.album;
			radio.trackInfoYear = streamInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.createTrackInfoClipboard();
		radio.showingTrackInfo = true;
		radio.removeTrackInfoDialog();
		radio.showDialog(2);
	}
};
