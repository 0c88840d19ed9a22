package com.dorvavia.Disco.Radio;

/**
 * Fills the track info fields from a lookup result, then shows dialog 2.
 */
final class Radio165040$16
	implements TrackInfoCallback {

	Radio165040$16(Radio165040 firststation, AudioItem audioitem) {
		radio = firststation;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		Radio165040.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty rather than null.
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Called only after every field is set, so the views show this item.
		Radio165040.updateTrackViews(radio);
		radio.showingTrackInfo = true;
		Radio165040.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}

	private final Radio165040 radio;
	private final AudioItem item;
}
