/*
 * Shows the track-info dialog when no lookup result is available: it removes dialog 3, blanks the
 * artist, album, year and shoutcast fields, takes the title and description from the item, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio76634$17
	implements Runnable
{

	final Radio76634 radio;
	final AudioItem item;

	Radio76634$17(Radio76634 radio76634, AudioItem audioitem)
	{
		radio = radio76634;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio76634.access$5200(radio);
		Radio76634.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio76634.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
