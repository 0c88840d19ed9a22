/*
 * Copies track info for one AudioItem into a Radio205889's track-info fields, then removes dialog
 * 3 and shows dialog 2; unlike Radio205889ShowBlankInfo it can fill artist, album and year.
 */
package com.dorvavia.Disco.Radio;

final class Radio205889TrackInfoCallback implements TrackInfoCallback {
	final Radio205889 radio205889;
	final AudioItem audioItem;

	Radio205889TrackInfoCallback(final Radio205889 radio205889, final AudioItem audioItem) {
		this.radio205889 = radio205889;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio205889.removeDialog(3);

		radio205889.showProgressIndicator();

		// populate variables with the necessary fields
		radio205889.trackInfoTitle = audioItem.title;
		// A null trackInfo is accepted, and artist, album and year then become empty strings.
		if (trackInfo != null) {
			radio205889.trackInfoArtist = trackInfo.artist;
			radio205889.trackInfoAlbum = trackInfo.album;
			radio205889.trackInfoYear = trackInfo.year;
		} else {
			radio205889.trackInfoArtist = "";
			radio205889.trackInfoAlbum = "";
			radio205889.trackInfoYear = "";
		}
		// The shoutcast field is cleared on both paths.
		radio205889.trackInfoShoutcast = "";
		radio205889.trackInfoDescription = audioItem.description;

		radio205889.fixTrackInfoLabels();
		radio205889.showingTrackInfo = true;

		radio205889.dismissNotification();
		radio205889.showDialog(2);
	}
}
