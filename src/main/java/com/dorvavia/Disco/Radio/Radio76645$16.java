package com.dorvavia.Disco.Radio;

final class Radio76645$16
    implements TrackInfoCallback
{

    /**
     * A null trackInfo leaves artist, album and year blank instead of keeping values from an
     * earlier item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.clearTrackInfoFields();
        radio.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
        	radio.trackInfoArtist = trackInfo.artist;
        	radio.trackInfoAlbum = trackInfo.album;
        	radio.trackInfoYear = trackInfo.year;
        } else
        {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

	final Radio76645 radio;
	final AudioItem item;

    Radio76645$16(Radio76645 jsradio, AudioItem audioitem)
    {
        radio = jsradio;
        item = audioitem;
    }
}
