package com.dorvavia.Disco.Radio;

final class Radio76610$15
implements MetadataFetchTask.ResultListener
{
	final Radio76610 outer;
	final AudioItem item;
	
	Radio76610$15(
		Radio76610 radio76610, AudioItem item
	)
	{
		outer = radio76610;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo result)
	{
		Radio76610.showTrackInfo(outer, item, result);
	}
	
	@Override
	public final void onError(String result, int statusCode)
	{
		// Only status codes -3 and -1 keep the error text in lastBadHtml. Every other code is
		// dropped.
		switch (statusCode)
		{
			case -3:
			case -1:
				outer.lastBadHtml = result;
				break;
		}
	};
};
