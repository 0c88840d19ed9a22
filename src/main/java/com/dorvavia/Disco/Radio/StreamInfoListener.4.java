/*
 * Passes stream-info results for one AudioItem to its Radio85889 and records some error
 * descriptions on it.
 */
package com.dorvavia.Disco.Radio;

final class StreamInfoListener implements StreamInfoTask.ResultListener
{
  final Radio85889 radio;
  final AudioItem item;
  
  StreamInfoListener(
    final Radio85889 _v,
    final AudioItem _i)
  {
    super();
    radio = _v;
    item = _i;
  }

  @Override
  final public void onStreamInfo(final StreamInfo streamInfo)
  {
    radio.onStreamInfoReceived(item, streamInfo);
  }
  
  @Override
  final public void onStreamInfoError(final String errorDescription, 
                                      final int requestCode)
  {
    // Only request codes -3 and -1 keep the description, in radio.lastBadHtml; any other code is
    // ignored.
    switch(requestCode)
    {
      case -3:
      case -1:
        radio.lastBadHtml = errorDescription;
        break;
      default: break;
    }
  }
}
