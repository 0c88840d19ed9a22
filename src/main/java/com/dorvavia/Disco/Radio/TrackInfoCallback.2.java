package com.dorvavia.Disco.Radio;

final class TrackInfoCallback implements TrackInfoListener
{
	final Radio76620 radio;
	final AudioItem item;

	TrackInfoCallback(final Radio76620 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);

		radio.pauseTrack();

		radio.trackInfoTitle = item.title;

		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			// Blanked when no info arrives, so values from an earlier track do not show.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateWakeLock();
		// All fields are set before prepareDialog and showDialog, which read them.
		radio.showingTrackInfo = true;

		radio.prepareDialog();

		radio.showDialog(2);
	}
}
