/*
 * Shows dialog 2 with only the AudioItem's title and description, setting artist, album, year and
 * shoutcast to empty strings. It calls access$5400 before setting the fields, while the details
 * listener calls it after.
 */
package com.dorvavia.Disco.Radio;

final class Radio76614$17 implements Runnable {
	final Radio76614 radio;
	final AudioItem item;

	Radio76614$17(Radio76614 radio, AudioItem item) {
	  this.radio = radio;
	  this.item = item;
	}

	@Override
	public final void run() {
	  this.radio.removeDialog(3);
	  Radio76614.access$5200(this.radio);
	  Radio76614.access$5400(this.radio);
	  this.radio.trackInfoTitle = item.title;
	  this.radio.trackInfoArtist = "";
	  this.radio.trackInfoAlbum = "";
	  this.radio.trackInfoYear = "";
	  this.radio.trackInfoShoutcast = "";
	  this.radio.trackInfoDescription = item.description;
	  Radio76614.access$5000(this.radio);
	  this.radio.showingTrackInfo = true;
	  this.radio.showDialog(2);
	}
}
