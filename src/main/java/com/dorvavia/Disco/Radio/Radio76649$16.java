package com.dorvavia.Disco.Radio;

/**
 * Fills the track info fields for one item, then shows the dialog.
 */
final class Radio76649$16 implements TrackInfoCallback
{
	final Radio76649 this$0;
	final AudioItem val$item;

	Radio76649$16(Radio76649 radio, AudioItem audioitem)
	{
		this$0 = radio;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		// Without track info, artist, album and year are blanked so no earlier item's values
		// remain; title and description always come from the item.
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.updateRefreshItem();
		this$0.showDialog(2);
	}
}
