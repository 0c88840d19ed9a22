/*
 * On track info, closes dialog 3 and resets the owner's track fields. Title and description come
 * from the item; artist, album and year come from the info, or are empty when info is null. It
 * then updates the notification, marks the info shown and opens dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio76636$16 implements TrackInfoCallback
{
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showNotification();
		owner.showingTrackInfo = true;
		owner.markTrackInfoShown();
		owner.showDialog(2);
	}
	
	final AudioItem item;
	final Radio76636 owner;
	
	Radio76636$16(final Radio76636 radio76636, final AudioItem audioItem)
	{
		owner = radio76636;
		item = audioItem;
	}
}
