/*
 * Callback that fills Radio252635's track fields from the item's title and description and from
 * the returned TrackInfo, then shows dialog 2 in place of dialog 3. A null TrackInfo leaves
 * artist, album and year as empty strings, and the shoutcast field is always cleared.
 */
package com.dorvavia.Disco.Radio;

final class Radio252635$16
    implements TrackInfoCallback
{

    final Radio252635 outer;
    final AudioItem item;

    Radio252635$16(Radio252635 radio, AudioItem item1)
    {
        super();
        outer = radio;
        item = item1;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Radio252635.access$5200(outer);
        outer.trackTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Radio252635.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio252635.access$5400(outer);
        outer.showDialog(2);
    }
}
