/*
 * Shows dialog 2 for an item using only its title and description and empty artist, album, year
 * and Shoutcast fields. References are cleared before the fields change and assigned again
 * afterwards.
 */
package com.dorvavia.Disco.Radio;

final class Radio76642$17 implements Runnable {
	final Radio76642 radio;
	final AudioItem item;

	Radio76642$17(Radio76642 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearReferencesToTrackInfo();
		radio.removeTrackInfoOptionsDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.assignReferencesToTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
