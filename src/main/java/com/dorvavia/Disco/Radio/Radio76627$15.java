/*
 * Receives a metadata fetch result for one audio item: a result is shown as track info, while
 * error codes -3 or -1 store the message in lastBadHtml.
 */
package com.dorvavia.Disco.Radio;

final class Radio76627$15 implements MetadataFetchTask.ResultListener {
	final Radio76627 radio;
	final AudioItem audioItem;

	Radio76627$15(Radio76627 parent, AudioItem audioItemIn)
	{
		this.radio = parent;
		this.audioItem = audioItemIn;
	}

	@Override
	public final void onResult(ShoutcastInfo result)
	{
		radio.showTrackInfo(this.audioItem, result);
	}

	@Override
	public final void onError(String message, int result)
	{
		if(result == -3 || result == -1)
		{
			radio.lastBadHtml = message;
		}
	}
}
