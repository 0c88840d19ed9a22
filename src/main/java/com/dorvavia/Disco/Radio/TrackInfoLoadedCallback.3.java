package com.dorvavia.Disco.Radio;

//-----------------------------------------------------------------------------

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Radio76616 radio;
	final AudioItem item;
	
	//-------------------------------------------------------------------------
	
	TrackInfoLoadedCallback(Radio76616 newRadio, AudioItem newItem)
	{
		radio    = newRadio;
		item     = newItem;
	}
	
	//-------------------------------------------------------------------------
	
	@Override public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown at the end.
		radio.removeDialog(3);
	
		radio.hideTrackInfo();
		
		radio.trackTitle = item.title;
		// With no track info, the fields are cleared so values from the previous track are not
		// shown.
		if (trackInfo != null)
		{
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		
		radio.queueTrackInfoCleaner();
		
		// Set before queueRemoveTrackInfo and showDialog so both see the info as showing.
		radio.showingTrackInfo = true;
		
		radio.queueRemoveTrackInfo();
				
		// Show Track Info ---------------------------------------------------
	
		radio.showDialog(2);
	}
	
	//-------------------------------------------------------------------------
	
}
