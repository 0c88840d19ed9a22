/*
 * Fills the radio's track info fields for one AudioItem from a TrackInfo result, then builds and
 * fills the adapter and shows dialog 2, after removing dialog 3.
 */
package com.dorvavia.Disco.Radio;

/**
 * Shows the track info dialog for an AudioItem with the track info found, if any.
 */
final class Radio81462$16 implements TrackInfoCallback {
	private final Radio81462 radio;
	private final AudioItem item;

	Radio81462$16(Radio81462 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);

		radio.fillTrackInfoStrings();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null result still shows the dialog, with empty artist, album and year.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// The adapter is created only after every string field is set.
		radio.createTrackInfoAdapter();
		radio.trackInfoShowing = true;
		radio.fillTrackInfoAdapter();
		radio.showDialog(2);
	}
}
