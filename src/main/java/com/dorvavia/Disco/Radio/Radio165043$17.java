/*
 * Runnable that shows the same track info dialog without any TrackInfo: it clears artist, album,
 * year and shoutcast, takes title and description from the item, sets showingTrackInfo, and shows
 * dialog 2 after removing dialog 3.
 */
package com.dorvavia.Disco.Radio;

// Shows the track info dialog with only the item's own title and description
final class Radio165043$17
implements Runnable
{
  final AudioItem item;
  final Radio165043 radio;

  Radio165043$17(Radio165043 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio165043.access$5200(this.radio);
    Radio165043.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio165043.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
