/*
 * Shows the track-info dialog for one item using only its title and description, with the other
 * fields blank; the old info dialog is removed before the fields are set.
 */
package com.dorvavia.Disco.Radio;

final class Radio165044$17 implements Runnable {

	final Radio165044 radio;
	final AudioItem item;

	Radio165044$17(Radio165044 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.removeTrackInfoClipboard();
		radio.removeTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.createTrackInfoClipboard();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

};
