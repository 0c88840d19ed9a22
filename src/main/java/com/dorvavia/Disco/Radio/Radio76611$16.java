/*
 * Fills the track info fields from the item's title and description and, when present, the fetched
 * artist, album and year, using empty strings otherwise. It removes dialog 3 first and shows
 * dialog 2 last, after refreshing the views and preparing the dialog.
 */
package com.dorvavia.Disco.Radio;

final class Radio76611$16
  implements TrackInfoCallback
{
  final Radio76611 outer;
  final AudioItem item;

  Radio76611$16(Radio76611 paramRadio76611, AudioItem paramAudioItem)
  {
    this.outer = paramRadio76611; this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.outer.removeDialog(3);
    Radio76611.clearTrackInfo(this.outer);
    this.outer.trackInfoTitle = this.item.title;

    if (paramTrackInfo != null)
    {
      this.outer.trackInfoArtist = paramTrackInfo.artist;
      this.outer.trackInfoAlbum = paramTrackInfo.album;
      this.outer.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";

    this.outer.trackInfoDescription = this.item.description;
    Radio76611.refreshTrackInfoViews(this.outer);
    this.outer.showingTrackInfo = true;
    Radio76611.prepareTrackInfoDialog(this.outer);
    this.outer.showDialog(2);
  }
}
