/*
 * Receives the result of a StreamInfoTask: error codes -3 and -1 keep the returned text in
 * radio.lastBadHtml, and a successful result goes to Radio76629.showTrackInfo with the item.
 */
package com.dorvavia.Disco.Radio;

final class Radio76629$15 implements StreamInfoTask.ResultListener
{
	final Radio76629 radio;
	final AudioItem item;

	Radio76629$15(Radio76629 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String json, int code) {
		if ((code == -3) || (code == -1)) {
			radio.lastBadHtml = json;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		Radio76629.showTrackInfo(radio, item, streamInfo);
	}
}
