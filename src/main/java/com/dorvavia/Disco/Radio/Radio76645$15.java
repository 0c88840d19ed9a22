package com.dorvavia.Disco.Radio;

/**
 * Delivers the stream-info result for the item captured at construction.
 */
final class Radio76645$15
	implements StreamInfoTask.ResultListener
{

	@Override
	public final void onResult(StreamInfo result)
	{
	    radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String htmlBody, int responseCode)
	{
	    // Only codes -3 and -1 keep the HTML body, and other errors are ignored.
	    if(responseCode == -3 || responseCode == -1)
	    	radio.lastBadHtml = htmlBody;
	}

	final Radio76645 radio;
	final AudioItem item;

	Radio76645$15(Radio76645 jsradio, AudioItem audioitem)
	{
	    radio = jsradio;
	    item = audioitem;
	}
}
