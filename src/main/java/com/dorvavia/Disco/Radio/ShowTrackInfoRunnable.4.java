package com.dorvavia.Disco.Radio;

//-----------------------------------------------------------------------------

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio76616 radio;
	final AudioItem item;
	
	//-------------------------------------------------------------------------
	
	ShowTrackInfoRunnable(Radio76616 newRadio, AudioItem newItem)
	{
		radio    = newRadio;
		item     = newItem;
	}
	
	//-------------------------------------------------------------------------
	
	@Override public final void run()
	{
		// Shows the item's own title and description with no lookup. The artist, album and year
		// fields are blanked.
		radio.removeDialog(3);

		radio.hideTrackInfo();
		
		radio.queueRemoveTrackInfo();
		
		radio.trackTitle = item.title;
		
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		
		radio.trackShoutcast = "";
		
		radio.trackDescription = item.description;
		
		// Cleaner and removal are queued before showDialog(2), as in TrackInfoLoadedCallback.
		radio.queueTrackInfoCleaner();
		
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
	
	//-------------------------------------------------------------------------
	
}
