/*
 * Receives a metadata fetch result for one audio item: a StreamInfo is passed with the item to
 * showTrackInfo, an error coded -1 or -3 stores its message in lastBadHtml, and other codes are
 * ignored.
 */
package com.dorvavia.Disco.Radio;

final class Radio76611$15
  implements MetadataFetchTask.ResultListener
{
  final Radio76611 outer;
  final AudioItem item;

  Radio76611$15(Radio76611 paramRadio76611, AudioItem paramAudioItem)
  {
    this.outer = paramRadio76611; this.item = paramAudioItem;
  }

  @Override
  public final void onResult(StreamInfo paramStreamInfo)
  {
    Radio76611.showTrackInfo(this.outer, this.item, paramStreamInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
      case -1:
        // fall through
      case -3:
        this.outer.lastBadHtml = paramString;
        break;
    }
  }
}
