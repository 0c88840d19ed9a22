package com.dorvavia.Disco.Radio;

/**
 * Shows the item's title and description with artist, album, year and Shoutcast fields left empty.
 */
final class Radio76649$17
	implements Runnable
{
	final AudioItem val$item;
	final Radio76649 this$0;

	Radio76649$17(Radio76649 radio76648, AudioItem audioitem)
	{
		this$0 = radio76648;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.updateRefreshItem();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
