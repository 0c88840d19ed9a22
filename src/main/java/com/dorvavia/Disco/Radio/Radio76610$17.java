package com.dorvavia.Disco.Radio;

final class Radio76610$17
implements Runnable
{
	final Radio76610 outer;
	final AudioItem item;
	
	Radio76610$17(Radio76610 radio76610, AudioItem item)
	{
		outer = radio76610;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Shows only the item's title and description. Artist, album, year and stream fields are
		// blanked so nothing from an earlier track shows.
		outer.removeDialog(3);
		Radio76610.clearTrackInfo(outer);
		Radio76610.prepareTrackDialog(outer);
		
		outer.trackInfoTitle =
			item.title;
		
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription =
			item.description;
		
		Radio76610.refreshTrackInfoViews(outer);
		
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
};
