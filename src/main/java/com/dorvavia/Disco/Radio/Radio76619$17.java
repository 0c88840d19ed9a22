/*
 * Runnable that shows track info for the stored item using only its title and location, with every
 * other track field left blank.
 */
package com.dorvavia.Disco.Radio;

final class Radio76619$17 implements Runnable {
	Radio76619$17(Radio76619 runnable, AudioItem item) {
		super();
		this.radio = runnable;
		this.item = item; 
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		Radio76619.access$5200(radio);
		// Here access$5400 runs before the fields are filled, unlike in Radio76619$16.
		Radio76619.access$5400(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";				
		radio.trackComment = "";
		radio.trackLocation = item.location;
		Radio76619.access$5000(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);	
	}

	final Radio76619 radio;
	final AudioItem item;
}
