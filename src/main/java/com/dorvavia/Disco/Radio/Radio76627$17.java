/*
 * Shows track info for one audio item with only its title and description, leaving artist, album,
 * year and shoutcast empty, and replaces dialog 3 with dialog 2. Unlike the lookup callback, it
 * refreshes the dialog before setting the fields.
 */
package com.dorvavia.Disco.Radio;

final class Radio76627$17 implements Runnable
{
	final Radio76627 radio;
	final AudioItem audioItem;

	Radio76627$17(Radio76627 parent, AudioItem audioItemIn)
	{
		this.radio = parent;
		this.audioItem = audioItemIn;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.updateTrackInfoDialog();
		radio.trackInfoTitle = this.audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.audioItem.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
