package com.dorvavia.Disco.Radio;

final class Radio76624$15 implements StreamInfoTask.ResultListener {
	final Radio76624 outer;
	final AudioItem item;
	
	Radio76624$15(Radio76624 r, AudioItem i) {
		outer = r;
		item = i;
	}

	@Override
	public final void onResult(StreamInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int error) {
		// Only codes -1 and -3 keep the html. For 0, -2 and any other code, lastBadHtml stays
		// unchanged.
		switch (error) {
			case 0:
			case -2:
				break;
			case -1:
			case -3:
				outer.lastBadHtml = html;
				break;
		}
	}
};
