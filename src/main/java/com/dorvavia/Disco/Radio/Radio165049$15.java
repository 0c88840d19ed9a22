/*
 * Listens for a metadata fetch on one AudioItem and passes a resolved result, with the item, to
 * Radio165049.showTrackInfo.
 */
package com.dorvavia.Disco.Radio;

final class Radio165049$15 implements MetadataFetchTask.ResultListener
{
	Radio165049$15(final Radio165049 p1, AudioItem item)
	{
		this.this$0 = p1;
		this.item = item;
	}

	@Override
	public final void onResolved(final ShoutcastInfo shoutcastInfo)
	{
		Radio165049.showTrackInfo(this.this$0, this.item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int reason)
	{
		// Only reasons -3 and -1 keep the HTML in lastBadHtml; other reasons are ignored.
		switch (reason)
		{
			case -3:
			case -1:
				this.this$0.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
	
	private final AudioItem item;

	private final Radio165049 this$0;
}
