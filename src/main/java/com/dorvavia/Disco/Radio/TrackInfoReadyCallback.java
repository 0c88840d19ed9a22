/*
 * Once track info arrives, dismisses dialog 3, fills the radio's fields from the item and the
 * TrackInfo, writes them to the dialog, refreshes the views and shows dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
  final Radio85889 radio;
  final AudioItem item;

  TrackInfoReadyCallback(
    final Radio85889 _v,
    final AudioItem _i)
  {
    super();
    radio = _v;
    item = _i;
  }

  @Override
  final public void onTrackInfo(final TrackInfo trackInfo)
  {
    radio.removeDialog(3);

    radio.markAsEdited();

    radio.trackInfoTitle = item.title;
    // A null TrackInfo still shows the dialog, with artist, album and year blank, like
    // TrackInfoDefaultRunnable.
    if (null != trackInfo)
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
    radio.writeDialogFields();

    radio.showingTrackInfo = true;
    radio.updateTrackInfoViews();
    radio.showDialog(2);
  }
}
