/*
 * Shows the track-info dialog with only item's title and description, and blanks artist, album,
 * year and shoutcast. Unlike the TrackInfo callback, it calls access$5400 before setting the
 * fields rather than after.
 */
package com.dorvavia.Disco.Radio;

final class Radio165050$17
        implements Runnable
{

    final Radio165050 radio;

    final AudioItem item;

    Radio165050$17(Radio165050 radio1, AudioItem radioitem)
    {
        radio = radio1;
        item = radioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio165050.access$5200(radio);
        Radio165050.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio165050.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
