/*
 * When track metadata arrives, fills Radio81459's track fields from the item's title and
 * description plus the metadata's artist, album and year (blank if metadata is null). It then
 * clears the pending task state, removes dialog 3 and shows dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoLoadListener implements TrackInfoCallback {
	final Radio81459 radio;
	final AudioItem item;

	TrackInfoLoadListener(Radio81459 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		radio.trackTitle = item.title;
		if (metadata != null) {
			radio.trackArtist = metadata.artist;
			radio.trackAlbum = metadata.album;
			radio.trackYear = metadata.year;
		}
		else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackComment = "";
		radio.trackDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.trackInfoLoaded = true;
		radio.clearPendingTrackInfoItem();
		radio.showDialog(2);
	}
}
