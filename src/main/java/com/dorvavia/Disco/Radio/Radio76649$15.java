package com.dorvavia.Disco.Radio;

/**
 * Passes fetched metadata for one item to showTrackInfo.
 */
final class Radio76649$15 implements StreamInfoTask.ResultListener
{
	final AudioItem val$item;
	final Radio76649 this$0;

	Radio76649$15(Radio76649 radio76648, AudioItem audioitem)
	{
		this$0 = radio76648;
		val$item = audioitem;
	}

	@Override
	public final void onResult(StreamInfo shoutcastinfo)
	{
		this$0.showTrackInfo(val$item, shoutcastinfo);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only codes -1 and -3 keep the returned HTML in lastBadHtml; -2 and any other code leave
		// it unchanged.
		switch(errorCode)
		{
		default:
			return;

		case -3:
		case -1:
			this$0.lastBadHtml = html;
			break;

		case -2:
			break;
		}
	}
}
