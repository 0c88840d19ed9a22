/*
 * Fills the radio's track-info fields from a lookup result, then shows dialog 2 after removing
 * dialog 3. Title and description always come from the audio item; artist, album and year come
 * from trackInfo or are blank when it is null, and the shoutcast field is always cleared.
 */
package com.dorvavia.Disco.Radio;

final class Radio76634$16 implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio76634.access$5200(radio);
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio76634.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio76634.access$5400(radio);
		radio.showDialog(2);
	}

	final Radio76634 radio;
	final AudioItem item;

	Radio76634$16(Radio76634 radio76634, AudioItem audioitem)
	{
		radio = radio76634;
		item = audioitem;
	}
}
