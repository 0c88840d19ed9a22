package com.dorvavia.Disco.Radio;

final class Radio76647$17 implements Runnable {

	final Radio76647 radio;
	final AudioItem item;

	Radio76647$17(Radio76647 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		// Fills the same fields as a lookup that returned nothing: only the item's title and
		// description.
		radio.removeDialog(3);

		radio.finishTrackInfoLookup();

		radio.updateNotification();

		radio.trackTitle = item.title;

		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;

		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
