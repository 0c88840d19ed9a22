package com.dorvavia.Disco.Radio;

// Receives the stream info of an item
final class Radio165043$15
implements StreamInfoTask.ResultListener
{
  final AudioItem item;
  final Radio165043 radio;

  Radio165043$15(Radio165043 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  // passes the stream info on to the activity
  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    // The item and its stream info are forwarded to the radio through access$3100.
    Radio165043.access$3100(this.radio, this.item, streamInfo);
  }

  // only codes -3 and -1 keep the message
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 overwrite streamInfoError. Any other code keeps the previous message.
    if (code == -3)
    {
      // stored below
    }
    else if (code != -1)
    {
      return;
    }
    this.radio.streamInfoError = message;
  }
}
