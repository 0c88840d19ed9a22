/*
 * Receives the result of a track info lookup for one AudioItem and shows it on the Radio76632 it
 * holds, closing dialog 3 and opening dialog 2. The title and description always come from the
 * item, while artist, album and year come from the TrackInfo.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem val$item;
    final Radio76632 this$0;

    TrackInfoLoadedCallback(Radio76632 radio, AudioItem item)
    {
        this.this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Radio76632.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio76632.access$5000(this$0);
        this$0.showingTrackInfo = true;
        // Called after the fields are set and showingTrackInfo is true, whereas the fallback
        // runnable calls it before.
        Radio76632.access$5400(this$0);
        this$0.showDialog(2);

    }
}
