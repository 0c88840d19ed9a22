/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and blanking
 * every other track-info field.
 */
package com.dorvavia.Disco.Radio;

final class Radio76648$17 implements Runnable {
	
	private final Radio76648 radio;
	private final AudioItem item;
	
	Radio76648$17(final Radio76648 pRadio, final AudioItem pItem) {
		radio = pRadio;
		item = pItem;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// The layout is refreshed before the fields are filled and before showingTrackInfo is set,
		// the reverse of the TrackInfo callback's order.
		radio.refreshTrackInfoLayout();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
