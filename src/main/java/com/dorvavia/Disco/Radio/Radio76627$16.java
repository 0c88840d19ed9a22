/*
 * Fills the activity's track-info fields for one audio item when a lookup returns, then swaps
 * dialog 3 for dialog 2. Title and description come from the item. Artist, album and year come
 * from the result, or are blanked when it is null, and the shoutcast field is always cleared.
 */
package com.dorvavia.Disco.Radio;

final class Radio76627$16 implements TrackInfoCallback
{
	final Radio76627 radio;
	final AudioItem audioItem;

	Radio76627$16(Radio76627 parent, AudioItem audioItemIn)
	{
		this.radio = parent;
		this.audioItem = audioItemIn;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		this.radio.trackInfoTitle = this.audioItem.title;
		if(result != null)
		{
			this.radio.trackInfoArtist = result.artist;
			this.radio.trackInfoAlbum = result.album;
			this.radio.trackInfoYear = result.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.audioItem.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.updateTrackInfoDialog();
		radio.showDialog(2);
	}
}
