/*
 * Shows the track-info dialog with default values: the item's title and description, with the
 * other fields blank.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoDefaultRunnable implements Runnable
{
  final Radio85889 radio;
  final AudioItem item;
  TrackInfoDefaultRunnable(
    final Radio85889 _v,
    final AudioItem _i)
  {
    super();

    radio = _v;
    item = _i;
  }

  @Override
  final public void run()
  {
    // updateTrackInfoViews runs here before the fields are set, whereas TrackInfoReadyCallback
    // calls it after setting them.
    radio.removeDialog(3);

    radio.markAsEdited();
    radio.updateTrackInfoViews();

    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.writeDialogFields();

    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
