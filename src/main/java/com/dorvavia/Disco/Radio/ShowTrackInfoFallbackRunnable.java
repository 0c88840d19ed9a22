/*
 * Shows track info for an AudioItem from the item alone: after closing dialog 3 and calling
 * access$5200 and access$5400, it fills the Radio76632 track fields with the item's title and
 * description, blanks artist, album, year and shoutcast, marks track info as showing and opens
 * dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class ShowTrackInfoFallbackRunnable implements Runnable
{
	final AudioItem val$item;
	final Radio76632 this$0;

    ShowTrackInfoFallbackRunnable(Radio76632 radio, AudioItem item)
    {
        this.this$0 = radio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio76632.access$5200(this$0);
        Radio76632.access$5400(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio76632.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
