/*
 * Fills the track-info fields of Radio165050 when a TrackInfo lookup for item finishes, then
 * removes dialog 3 and shows dialog 2. Title and description come from item; a null trackinfo
 * blanks artist, album and year, and the shoutcast field is always cleared.
 */
package com.dorvavia.Disco.Radio;

final class Radio165050$16
        implements TrackInfoCallback
{

    final Radio165050 radio;

    final AudioItem item;

    Radio165050$16(Radio165050 radio1, AudioItem radioitem)
    {
        radio = radio1;
        item = radioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio165050.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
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
        Radio165050.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio165050.access$5400(radio);
        radio.showDialog(2);
    }
}
