/*
 * Forwards a stream-info result to the radio activity's track-info display; on error code -3 or -1
 * it keeps the error text in the activity's lastHtml field.
 */
package com.dorvavia.Disco.Radio;

final class MetadataResultListener implements StreamInfoTask.ResultListener
{
	final Radio81461 radio;
	final AudioItem item;

	MetadataResultListener(Radio81461 mctActivity, AudioItem audioitem)
	{
		this.radio = mctActivity;
		item = audioitem;
	}

	@Override
	public final void onResult(StreamInfo streaminfo)
	{
		radio.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
			radio.lastHtml = s;
	}
}
