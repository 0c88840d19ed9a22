/*
 * Fills Radio76621's track-info fields after a TrackInfo has loaded for an AudioItem, then swaps
 * dialog 3 for dialog 2. The title and description always come from the item. Artist, album and
 * year come from the TrackInfo, or are set to empty strings when it is null, and the shoutcast
 * field is always cleared.
 */
package com.dorvavia.Disco.Radio;

final class Radio76621$16 implements TrackInfoCallback {
    final Radio76621 radio;
    final AudioItem item;

    Radio76621$16(Radio76621 p_radio, AudioItem p_item)
    {
        this.radio = p_radio;
        this.item = p_item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo p_trackInfo)
    {
        this.radio.removeDialog(3);
        Radio76621.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;

        if (p_trackInfo != null)
        {
            this.radio.trackInfoArtist = p_trackInfo.artist;
            this.radio.trackInfoAlbum = p_trackInfo.album;
            this.radio.trackInfoYear = p_trackInfo.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio76621.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio76621.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
