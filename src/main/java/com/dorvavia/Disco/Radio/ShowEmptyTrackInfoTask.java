/*
 * A Runnable that closes the fetch dialog and fills Radio81464's track-info fields from item.c and
 * item.d only. It blanks artist, album, year and shoutcast, then opens the track-info dialog.
 */
package com.dorvavia.Disco.Radio;

final class ShowEmptyTrackInfoTask implements Runnable {
	final Radio81464 radio;
	final AudioItem item;

	ShowEmptyTrackInfoTask(Radio81464 ui, AudioItem ai) {
		radio = ui;
		item = ai;
	}

	@Override
	public void run() {
		radio.removeDialog(R.id.getting_track_info_dialog);
		radio.hideInfoViews();
		radio.hidePlaylist2();
		radio.trackInfoTitle = item.c;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.d;
		radio.showTrackAlbumArt();
		radio.showingTrackInfo = true;
		radio.showDialog(R.id.track_info_dialog);
	}

}
