/*
 * Fills the Radio76648 track-info fields for one AudioItem when a TrackInfo lookup finishes, then
 * removes dialog 3 and shows dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio76648$16 implements TrackInfoCallback {
	
	private final Radio76648 radio;
	private final AudioItem item;
	
	Radio76648$16(final Radio76648 pRadio, final AudioItem pItem) {
		radio = pRadio;
		item = pItem;
	}
	
	@Override
	public final void onTrackInfoReceived(final TrackInfo pTrackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		
		// Title and description always come from the item, never from the lookup result.
		radio.trackInfoTitle = item.title;
		
		// A null result leaves artist, album and year as empty strings instead of null; the
		// Shoutcast field is always blanked.
		if (pTrackInfo != null) {
			radio.trackInfoArtist = pTrackInfo.artist;
			radio.trackInfoAlbum = pTrackInfo.album;
			radio.trackInfoYear = pTrackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoLayout();
		radio.showDialog(2);
	}
}
