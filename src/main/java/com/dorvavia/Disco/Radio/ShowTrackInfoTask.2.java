package com.dorvavia.Disco.Radio;

final class ShowTrackInfoTask implements Runnable
{
	final Radio76620 radio;
	final AudioItem item;

	ShowTrackInfoTask(final Radio76620 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run()
	{
		// Shows the dialog with only the item's own title and description. The lookup fields are
		// blanked so earlier values do not carry over.
		radio.removeDialog(3);

		radio.pauseTrack();
		radio.prepareDialog();

		radio.trackInfoTitle = item.title;

		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateWakeLock();
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
