package com.dorvavia.Disco.Radio;

/**
 * Shows track info from the item alone, with every lookup field empty.
 */
final class Radio165040$17
	implements Runnable {

	Radio165040$17(Radio165040 firststation, AudioItem audioitem) {
		radio = firststation;
		item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio165040.clearTrackInfo(radio);
		// Here the dialog is prepared before the fields are set, unlike in Radio165040$16.
		Radio165040.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio165040.updateTrackViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	private final Radio165040 radio;
	private final AudioItem item;
}
