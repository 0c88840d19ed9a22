/*
 * Handles the result of a track-info lookup for one item. It removes dialog 3, stops the lookup,
 * and fills the title and description from the item and the artist, album and year from the
 * result. It then refreshes the track info, marks it as showing and opens dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio76623TrackInfoCallback implements TrackInfoCallback {
    final Radio76623 radio76623;
    final AudioItem item;

    Radio76623TrackInfoCallback(Radio76623 radio76623i, AudioItem audioitem)
    {
        radio76623 = radio76623i;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio76623.removeDialog(3);
        radio76623.stopTrackInfoLookup();
        radio76623.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, which matches what
        // Radio76623ShowTrackInfoTask shows.
        if(trackinfo != null)
        {
            radio76623.trackInfoArtist = trackinfo.artist;
            radio76623.trackInfoAlbum = trackinfo.album;
            radio76623.trackInfoYear = trackinfo.year;
        } else
        {
            radio76623.trackInfoArtist = "";
            radio76623.trackInfoAlbum = "";
            radio76623.trackInfoYear = "";
        }
        radio76623.trackInfoShoutcast = "";
        radio76623.trackInfoDescription = item.description;
        radio76623.refreshTrackInfo();
        radio76623.trackInfoShowing = true;
        radio76623.prepareTrackInfoDialog();
        radio76623.showDialog(2);
    }
}
