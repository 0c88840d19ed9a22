/*
 * Fills the track fields of Radio85888 from the AudioItem alone and leaves artist, album, year and
 * comment empty. It then calls the access$ helpers, sets trackInfoReady and replaces dialog 3 with
 * dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio85888 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio85888 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio85888.access$5200(radio);
		Radio85888.access$5400(radio);

        radio.trackTitle = item.title;

        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackComment = "";
        radio.trackDescription = item.description;
        Radio85888.access$5000(radio);

        radio.trackInfoReady = true;

        radio.showDialog(2);
	}

}
