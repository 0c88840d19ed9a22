/*
 * Shows track info with only the item's title and description, the other fields blank, replacing
 * dialog 3 with dialog 2. The refresh starts before the fields are set.
 */
package com.dorvavia.Disco.Radio;

final class Radio76629$17 implements Runnable
{
	final Radio76629 radio;
	final AudioItem item;

	Radio76629$17(Radio76629 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio76629.clearTrackInfo(radio);
		Radio76629.startTrackInfoRefresh(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio76629.updateTrackViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
