package com.dorvavia.Disco.Radio;

//-----------------------------------------------------------------------------

final class ShoutcastInfoListener implements ShoutcastInfoFetcher.ResultListener
{
	/**
	 * Holds the radio and item so the fetched info is reported against the item that was
	 * requested.
	 */
	final Radio76616 radio;
	final AudioItem item;
	
	//-------------------------------------------------------------------------
	
	ShoutcastInfoListener(Radio76616 newRadio, AudioItem newItem)
	{
		radio    = newRadio;
		item     = newItem;
	}

	//-------------------------------------------------------------------------
	
	@Override public final void onResult(ShoutcastInfo shoutcastInfo)
	{
		radio.onShoutcastInfoLoaded(item, shoutcastInfo);
	}
	
	//-------------------------------------------------------------------------

	@Override public final void onError(String body, int statusCode)
	{
		// Keep the response body for these error codes.
		
		if (statusCode == -3 || statusCode == -1)
		{
			// The body is kept only for these two codes. Any other error is dropped without
			// telling the radio.
			radio.lastBadHtml = body;
		}
	}
	
	//-------------------------------------------------------------------------
	
}
