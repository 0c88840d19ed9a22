/*
 * Fills the track-info fields of the given Radio205887 from a fetched TrackInfo, using an empty
 * artist, album and year when it is null, and always taking title and description from the audio
 * item. It then shows the text, marks track info as shown, clears the pending request and swaps
 * dialog 3 for dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class ShowTrackInfoCallback implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackTitle = item.title;
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.showTrackInfoText();
		radio.showingTrackInfo = true;
		radio.clearPendingTrackInfo();
		radio.showDialog(2);
	}
	
	ShowTrackInfoCallback(Radio205887 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	final Radio205887 radio;
	final AudioItem item;
};
