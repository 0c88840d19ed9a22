/*
 * When a TrackInfo arrives, it fills the radio's track-info fields for one item and shows dialog
 * 2, after removing dialog 3 and the options dialog. References are cleared before the fields
 * change and assigned again afterwards.
 */
package com.dorvavia.Disco.Radio;

final class Radio76642$16 implements TrackInfoCallback {
	final Radio76642 radio;
	final AudioItem item;

	Radio76642$16(Radio76642 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result)
	{
		radio.removeDialog(3);
		radio.clearReferencesToTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, while title and description still
		// come from the item.
		if (result != null)
		{
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.assignReferencesToTrackInfo();
		radio.showingTrackInfo = true;
		radio.removeTrackInfoOptionsDialog();
		radio.showDialog(2);
	}
}
