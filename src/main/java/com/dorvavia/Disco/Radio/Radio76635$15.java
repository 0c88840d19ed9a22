package com.dorvavia.Disco.Radio;

/**
 * Resolver callback for one captured item.
 */
final class Radio76635$15 implements StreamResolver.ResultListener
{
	final AudioItem item;
	final Radio76635 this$0;

	Radio76635$15(final Radio76635 radio, final AudioItem item)
	{
	  this.this$0 = radio;
	  this.item = item;
	}

	@Override
	public final void onResult(final StreamInfo info)
	{
       // Plays the resolved stream for the item captured at creation.
       this$0.playStream(item, info);
	}

	@Override
	public final void onError(final String html, final int type)
	{
      // Only types -3 and -1 keep the page in lastBadHtml; other errors are dropped.
      if ((type != -3) && (type != -1))
		return;
      this$0.lastBadHtml = html;
	}
}
