/*
 * Fills the activity's track-info fields from a looked-up TrackInfo for one item, builds the
 * combined text, then removes dialog 3, cancels the pending timeout and shows dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio101868$16
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.cancelLoadingTrackInfoTimeout();
        radio.trackInfoTitle = item.title;
        // A null result still leads to dialog 2, with artist, album and year set to empty strings
        // instead of left as before.
        if(trackinfo != null)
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
        // Runs after every field is set, so it sees this item's values.
        radio.constructTrackInfo();
        radio.showingTrackInfo = true;
        radio.generateBuyAlbumUrl();
        radio.showDialog(2);
    }

    Radio101868$16(Radio101868 radio101868, AudioItem audioitem)
    {
        radio = radio101868;
        item = audioitem;
    }

    final Radio101868 radio;
    final AudioItem item;
}
