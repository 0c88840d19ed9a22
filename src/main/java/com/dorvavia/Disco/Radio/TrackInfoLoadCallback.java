/*
 * Fills Radio81464's track-info fields from the item and the returned TrackInfo, then opens the
 * track-info dialog. Title and description always come from the item.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Radio81464 radio;
	final AudioItem item;

	TrackInfoLoadCallback(Radio81464 ui, AudioItem ai) {
		radio = ui;
		item = ai;
	}

	@Override
	public void onTrackInfo(TrackInfo track) {
		radio.removeDialog(R.id.getting_track_info_dialog);
		radio.hideInfoViews();
		radio.trackInfoTitle = item.c;
		// A null track still opens the dialog, with artist, album and year blanked.
		if (track != null) {
			radio.trackInfoArtist = track.c;
			radio.trackInfoAlbum = track.d;
			radio.trackInfoYear = track.e;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.d;
		radio.showTrackAlbumArt();
		radio.showingTrackInfo = true;
		radio.hidePlaylist2();
		radio.showDialog(R.id.track_info_dialog);
	}

}
