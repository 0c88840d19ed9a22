/*
 * Callback that fills the radio's track info from the item's title and description plus artist,
 * album and year from the result, then swaps dialog 3 for dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoLoadedCallback implements
		TrackInfoCallback {

	final Radio252636 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio252636 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void onResult(TrackInfo info) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfo();
		radio.showDialog(2);
	}
}
