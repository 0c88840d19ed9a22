/*
 * Shows dialog 2 for an item without looked-up details: closes dialog 3, clears infoTask, and
 * fills title and description from the item.
 */
package com.dorvavia.Disco.Radio;

final class Radio101869TrackInfoRunnable implements Runnable
{

    Radio101869TrackInfoRunnable(Radio101869 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        // Cleared before the fields are assigned, the reverse of Radio101869TrackInfoCallback.
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so earlier lookup values do not carry
        // over.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio101869 radio;
    final AudioItem item;
}
