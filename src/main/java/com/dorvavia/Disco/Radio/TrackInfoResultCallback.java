/*
 * Receives a track-info lookup result and shows it in the radio activity. It removes dialog 3 and
 * fills title and description from the item. Artist, album and year come from the result, or are
 * blank when the result is null; then the text is applied and dialog 2 is shown.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoResultCallback implements TrackInfoListener
{
	final Radio81461 radio;
	final AudioItem item;

	TrackInfoResultCallback(Radio81461 mctActivity, AudioItem audioitem)
	{
		this.radio = mctActivity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.applyTrackInfoText();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
