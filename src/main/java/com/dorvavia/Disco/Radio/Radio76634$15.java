/*
 * Passes a stream-info result for one audio item on to its Radio76634 through access$3100; on
 * error codes -3 or -1 it stores the returned HTML in radio.lastBadHtml and ignores any other
 * code.
 */
package com.dorvavia.Disco.Radio;

final class Radio76634$15
	implements StreamInfoTask.ResultListener
{

	@Override
	public final void onResult(StreamInfo streamInfo)
	{
		Radio76634.access$3100(radio, item, streamInfo);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		switch (errorCode)
		{
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
		}
	}

	final Radio76634 radio;
	final AudioItem item;

	Radio76634$15(Radio76634 radio76634, AudioItem audioitem)
	{
		radio = radio76634;
		item = audioitem;
	}
}
