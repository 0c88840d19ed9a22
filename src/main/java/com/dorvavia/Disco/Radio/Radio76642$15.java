/*
 * Passes a fetched ShoutcastInfo for one item to the radio's showTrackInfo; on error code -3 or -1
 * it keeps the error text in lastBadHtml and ignores every other code.
 */
package com.dorvavia.Disco.Radio;

final class Radio76642$15 implements MetadataFetchTask.ResultListener {
	final Radio76642 radio;
	final AudioItem item;
	
	Radio76642$15(Radio76642 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo result)
	{
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String error, final int errorCode)
	{
		switch (errorCode)
		{
		case -3:
		case -1:
			radio.lastBadHtml = error;
			break;
		}
	}
}
