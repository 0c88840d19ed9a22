/*
 * Fills Radio76614's track-info fields for one AudioItem when track details arrive, then removes
 * dialog 3 and shows dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio76614$16 implements TrackDetailsListener {
	final Radio76614 radio;
	final AudioItem item;

	Radio76614$16(Radio76614 radio, AudioItem item) {
	  this.radio = radio;
	  this.item = item;
	}

	@Override
	public final void onTrackDetailsLoaded(TrackInfo trackInfo) {
	  this.radio.removeDialog(3);
	  Radio76614.access$5200(this.radio);
	  this.radio.trackInfoTitle = item.title;
	  // The title and description always come from the item. A null trackInfo sets artist, album
	  // and year to empty strings, so earlier values are not shown.
	  if (trackInfo != null) {
	    this.radio.trackInfoArtist = trackInfo.artist;
	    this.radio.trackInfoAlbum = trackInfo.album;
	    this.radio.trackInfoYear = trackInfo.year;
	  } else {
	    this.radio.trackInfoArtist = "";
	    this.radio.trackInfoAlbum = "";
	    this.radio.trackInfoYear = "";
	  }
	  // The shoutcast field is cleared on both paths.
	  this.radio.trackInfoShoutcast = "";
	  this.radio.trackInfoDescription = item.description;
	  Radio76614.access$5000(this.radio);
	  this.radio.showingTrackInfo = true;
	  Radio76614.access$5400(this.radio);
	  this.radio.showDialog(2);
	}
}
