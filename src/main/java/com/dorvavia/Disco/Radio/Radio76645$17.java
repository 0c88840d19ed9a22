package com.dorvavia.Disco.Radio;

/**
 * Shows the track info dialog with only the item's own title and description, and every looked-up
 * field left blank.
 */
final class Radio76645$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfoFields();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

	final Radio76645 radio;
    final AudioItem item;

    Radio76645$17(Radio76645 jsradio, AudioItem audioitem)
    {
        radio = jsradio;
        item = audioitem;
    }
}
