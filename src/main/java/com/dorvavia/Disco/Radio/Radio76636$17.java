/*
 * Closes dialog 3 and marks the info shown before filling any fields. Only title and description
 * come from the item; the rest are blank. It then updates the notification and opens dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio76636$17 implements Runnable
{
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.markTrackInfoShown();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showNotification();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
	final AudioItem item;
	final Radio76636 owner;
	
	Radio76636$17(final Radio76636 radio76636, final AudioItem audioItem)
	{
		owner = radio76636;
		item = audioItem;
	}
}
