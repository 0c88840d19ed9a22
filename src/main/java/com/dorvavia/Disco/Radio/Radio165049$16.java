/*
 * Closes dialog 3, fills the track-info fields of the given Radio165049 from the item and the
 * TrackInfo, updates the views and shows dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio165049$16 implements TrackInfoCallback
{
	Radio165049$16(final Radio165049 p1, AudioItem item)
	{
		this.this$0 = p1;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo track)
	{
		this.this$0.removeDialog(3);
		Radio165049.clearTrackInfo(this.this$0);
	
		this.this$0.trackInfoTitle = this.item.title;
		
		// The title and description always come from the item. A null track leaves artist, album
		// and year blank.
		if (track != null)
		{
			this.this$0.trackInfoArtist = track.artist;
			this.this$0.trackInfoAlbum = track.album;
			this.this$0.trackInfoYear = track.year;
		}
		else
		{
			this.this$0.trackInfoArtist = this.this$0.trackInfoAlbum = this.this$0.trackInfoYear = "";
		}
		
		this.this$0.trackInfoShoutcast = "";
		
		this.this$0.trackInfoDescription = this.item.description;
		
		Radio165049.updateTrackInfoViews(this.this$0);

		// The flag is set and the dialog is prepared only after the views hold the new values.
		this.this$0.showingTrackInfo = true;
		
		Radio165049.prepareTrackInfoDialog(this.this$0);
	    this.this$0.showDialog(2);
	}
	
	private final AudioItem item;

	private final Radio165049 this$0;
}
