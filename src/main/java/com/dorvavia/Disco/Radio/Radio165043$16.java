/*
 * Callback for one AudioItem that fills the activity's track info fields and then swaps dialog 3
 * for dialog 2. A null TrackInfo blanks artist, album and year. Title and description always come
 * from the item, and the shoutcast field is always cleared.
 */
package com.dorvavia.Disco.Radio;

// Shows the track info dialog once the track info has arrived
final class Radio165043$16
implements TrackInfoCallback
{
  final AudioItem item;
  final Radio165043 radio;

  Radio165043$16(Radio165043 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio165043.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else // no track info: clear the fields
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }

    this.radio.trackInfoShoutcast = "";

    this.radio.trackInfoDescription = this.item.description;
    Radio165043.access$5000(this.radio);
    // The flag is set before showDialog, so it is already true when dialog 2 appears.
    this.radio.showingTrackInfo = true;
    Radio165043.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
