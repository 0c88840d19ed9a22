/*
 * Forwards one audio item's stream-info lookup to the radio for display; on failure it records the
 * returned HTML on the radio for only two error kinds.
 */
package com.dorvavia.Disco.Radio;

final class AudioItemCallbackListener implements StreamInfoTask.ResultListener
{
	final Radio76620 radio;
	final AudioItem item;

	AudioItemCallbackListener(final Radio76620 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onResult(final StreamInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public void onError(final String html, final int error)
	{
		// Other error codes are ignored.
		switch (error)
		{
			case StreamInfoTask.ERROR_NO_SERVER:
			case StreamInfoTask.ERROR_NOT_STATS_PAGE:
				radio.lastBadHtml = html;
				break;
		}
	}
}
