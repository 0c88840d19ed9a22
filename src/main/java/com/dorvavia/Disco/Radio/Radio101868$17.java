/*
 * Shows the item's title and description with artist, album, year and shoutcast cleared, the same
 * end state as a null TrackInfo in Radio101868$16.
 */
package com.dorvavia.Disco.Radio;

final class Radio101868$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.cancelLoadingTrackInfoTimeout();
        // Unlike Radio101868$16, the buy-album URL is generated before the fields are set.
        radio.generateBuyAlbumUrl();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.constructTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio101868$17(Radio101868 radio101868, AudioItem audioitem)
    {
        radio = radio101868;
        item = audioitem;
    }

    final Radio101868 radio;
    final AudioItem item;
}
