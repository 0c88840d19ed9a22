/*
 * Fills the track-info fields of a Radio81456 with only the item's title and description and
 * blanks artist, album, year and shoutcast. It then removes dialog 3 and shows dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio81456$17 implements Runnable {
	final Radio81456 radio;
	
	final AudioItem item;
	
	Radio81456$17(Radio81456 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		this.radio.removeDialog(3);
		Radio81456.access$5200(this.radio);
		// Unlike the TrackInfoCallback path, access$5400 runs here before the fields are set.
		Radio81456.access$5400(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio81456.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
