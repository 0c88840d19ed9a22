/*
 * Shows track info with only the item's title and description, blanking artist, album, year and
 * shoutcast. Unlike the TrackInfoCallback version, it prepares the dialog before filling the
 * fields, then refreshes the views and shows dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio76611$17
  implements Runnable
{
  final Radio76611 outer;
  final AudioItem item;

  Radio76611$17(Radio76611 paramRadio76611, AudioItem paramAudioItem)
  {
    this.outer = paramRadio76611; this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Radio76611.clearTrackInfo(this.outer);
    Radio76611.prepareTrackInfoDialog(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Radio76611.refreshTrackInfoViews(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
