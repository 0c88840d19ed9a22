/*
 * Receives a TrackInfo result for one AudioItem and copies it into Radio81460's track info fields,
 * taking title and description from the item and artist, album and year from the result, then
 * saves them, refreshes the state and swaps dialog 3 for dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoListener implements TrackInfoCallback {

    final Radio81460 radio;
    final AudioItem  item;

    TrackInfoListener(Radio81460 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.clearTrackInfoRequest();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than left over from an earlier track.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.saveTrackInfo();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoState();
        radio.showDialog(2);
    }
}
