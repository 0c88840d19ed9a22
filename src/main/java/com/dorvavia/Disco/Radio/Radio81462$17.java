/*
 * Removes dialog 3 and shows dialog 2 for one AudioItem, with only its title and description set.
 */
package com.dorvavia.Disco.Radio;

/**
 * Shows the track info dialog for an AudioItem without any further track info.
 */
final class Radio81462$17 implements Runnable {
	private final Radio81462 radio;
	private final AudioItem item;

	Radio81462$17(Radio81462 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.fillTrackInfoStrings();
		radio.fillTrackInfoAdapter();
		radio.trackInfoTitle = item.title;
		// Without a TrackInfo here, the artist, album, year and Shoutcast fields are always empty.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.createTrackInfoAdapter();
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
}
