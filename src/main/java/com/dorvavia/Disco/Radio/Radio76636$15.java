/*
 * Forwards a stream-info result for the item to the owner's showTrackInfo. On error code -3 or -1,
 * it keeps the response text in owner.lastBad7Html.
 */
package com.dorvavia.Disco.Radio;

final class Radio76636$15 implements StreamInfoTask.ResultListener
{
	@Override
	public final void onResult(final StreamInfo info)
	{
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(final String responseString, final int errorOrStatus)
	{
		if (errorOrStatus == -3 || errorOrStatus == -1)
			owner.lastBad7Html = responseString;
	}
	
	final AudioItem item;
	final Radio76636 owner;
	
	Radio76636$15(final Radio76636 radio76636, final AudioItem audioItem)
	{
		owner = radio76636;
		item = audioItem;
	}
}
