package com.dorvavia.Disco.Radio;

final class Radio76635$17 implements Runnable
{
	final AudioItem item;
	final Radio76635 this$0;

	Radio76635$17(final Radio76635 radio, final AudioItem item)
	{
	  this.this$0 = radio;
	  this.item = item;
	}

	@Override
   public final void run()
   {
      // Fallback without metadata: same fields as the metadata listener, all blank but title and
      // description.
      this$0.removeDialog(3);
      this$0.resetTrackInfoRequest();
      // Main layout is shown before the fields are set here, unlike the metadata listener.
      this$0.showMainLayout();
      this$0.trackInfoTitle = item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = item.description;
      this$0.setStreamTitleText();
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }
}
