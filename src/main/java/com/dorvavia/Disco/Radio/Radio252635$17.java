/*
 * Runnable that shows dialog 2 in place of dialog 3 using only the item's title and description,
 * with artist, album, year and shoutcast cleared; unlike Radio252635$16, access$5400 runs before
 * the fields are set.
 */
package com.dorvavia.Disco.Radio;

final class Radio252635$17
    implements Runnable
{

    final Radio252635 outer;
    final AudioItem item;

    Radio252635$17(Radio252635 radio, AudioItem item1)
    {
        super();
        outer = radio;
        item = item1;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio252635.access$5200(outer);
        Radio252635.access$5400(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Radio252635.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
