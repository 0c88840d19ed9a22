package com.dorvavia.Disco.Radio;

final class Radio76635$16 implements TrackMetadataListener
{
	final AudioItem item;
	final Radio76635 this$0;

	Radio76635$16(final Radio76635 radio, final AudioItem item)
	{
	  this.this$0 = radio;
	  this.item = item;
	}

	@Override
   public final void onTrackMetadata(final TrackMetadata metadata)
   {
      // Closes dialog 3 before showing the track info in dialog 2.
      this$0.removeDialog(3);
      this$0.resetTrackInfoRequest();
      this$0.trackInfoTitle = item.title;
      if (metadata != null)
      {
         this$0.trackInfoArtist = metadata.artist;
         this$0.trackInfoAlbum = metadata.album;
         this$0.trackInfoYear = metadata.year;
      }
      else
      {
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoYear = "";
      }
      // Always cleared on this path, with or without metadata.
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = item.description;
      this$0.setStreamTitleText();
      this$0.showingTrackInfo = true;
      this$0.showMainLayout();
      this$0.showDialog(2);
   }
}
