package com.dorvavia.Disco.Radio;

final class Radio76647$15 implements StreamInfoTask.ResultListener {

	final Radio76647 radio;
	final AudioItem item;

	Radio76647$15(Radio76647 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {

		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int statusCode) {

		// Only these two codes keep the returned HTML in lastBadHtml. Other errors are ignored.
		if (statusCode == -3 || statusCode == -1) {

			radio.lastBadHtml = html;
		}
	}

}
