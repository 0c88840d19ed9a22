/*
 * Fills a Radio205889's track-info fields from an AudioItem's title and description only, then
 * removes dialog 3 and shows dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio205889ShowBlankInfo implements Runnable {
	final Radio205889 radio205889;
	final AudioItem item;

	Radio205889ShowBlankInfo(final Radio205889 radio205889, final AudioItem item) {
		this.radio205889 = radio205889;
		this.item = item;
	}

	@Override
	public final void run() {
		radio205889.removeDialog(3);

		radio205889.showProgressIndicator();
		radio205889.dismissNotification();

		// populate variables with the necessary fields
		radio205889.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are set to empty strings, so values left from an
		// earlier track are not shown.
		radio205889.trackInfoArtist = "";
		radio205889.trackInfoAlbum = "";
		radio205889.trackInfoYear = "";
		radio205889.trackInfoShoutcast = "";
		radio205889.trackInfoDescription = item.description;

		radio205889.fixTrackInfoLabels();
		radio205889.showingTrackInfo = true;

		radio205889.showDialog(2);
	}
}
