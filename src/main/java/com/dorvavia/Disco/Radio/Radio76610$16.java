package com.dorvavia.Disco.Radio;

final class Radio76610$16
implements TrackInfoCallback
{
	final Radio76610 outer;
	final AudioItem item;
	
	Radio76610$16(Radio76610 radio76610, AudioItem item)
	{
		outer = radio76610;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		outer.removeDialog(3);
		// Cleared before the fields are set, so nothing from an earlier track remains. A null
		// result leaves artist, album and year empty.
		Radio76610.clearTrackInfo(outer);
		outer.trackInfoTitle =
			item.title;
		
		if (result == null)
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		else
		{
			outer.trackInfoArtist =
				result.artist;
			
			outer.trackInfoAlbum =
				result.album;
			
			outer.trackInfoYear =
				result.year;
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription =
			item.description;
		
		// Views are refreshed before the dialog is shown so it opens with the new values.
		Radio76610.refreshTrackInfoViews(outer);
		
		outer.showingTrackInfo = true;
		Radio76610.prepareTrackDialog(outer);
		
		outer.showDialog(2);
	}
};
