package com.dorvavia.Disco.Radio;

/**
 * Stream info listener bound to one station and one item.
 */
final class Radio165040$15
	implements StreamInfoTask.ResultListener {

	Radio165040$15(Radio165040 firststation, AudioItem audioitem) {
		radio = firststation;
		item = audioitem;
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
		switch (i) {
			case -3: 
			case -1: 
				radio.lastBadHtml = s;
				break;
		}
	}

	@Override
	public final void onResult(StreamInfo streaminfo) {
		radio.showTrackInfo(item, streaminfo);
	}

	private final Radio165040 radio;
	private final AudioItem item;
}
