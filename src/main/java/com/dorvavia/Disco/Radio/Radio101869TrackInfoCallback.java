/*
 * Applies a track-info lookup result for one audio item to the radio's shared trackInfo fields,
 * then switches from dialog 3 to dialog 2. Title and description always come from the item, while
 * artist, album and year come from the result.
 */
package com.dorvavia.Disco.Radio;

final class Radio101869TrackInfoCallback implements TrackInfoCallback
{

    Radio101869TrackInfoCallback(Radio101869 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier item are not
        // shown.
        if (result != null)
        {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always blanked here, whatever the result holds.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Cleared after the fields are filled. Radio101869TrackInfoRunnable clears it before
        // filling them.
        radio.trackInfoItem = null;
        // Dialog 2 is shown only after every trackInfo field above has been assigned.
        radio.showDialog(2);
    }

    final Radio101869 radio;
    final AudioItem item;
}
