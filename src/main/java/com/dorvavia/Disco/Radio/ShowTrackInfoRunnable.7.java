/*
 * Runnable that shows the activity's track-info dialog from the audio item alone: title and
 * description come from the item, and artist, album, year and shoutcast text are blanked before
 * dialog 3 is removed and dialog 2 shown.
 */
package com.dorvavia.Disco.Radio;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio81461 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio81461 mctActivity, AudioItem audioitem)
	{
		this.radio = mctActivity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.applyTrackInfoText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
