package com.dorvavia.Disco.Radio;

final class StreamInfoResultListener implements StreamInfoFetcher.ResultListener {
	final Radio205885 radio;
	final AudioItem item;

	StreamInfoResultListener(Radio205885 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfoDialog(item, info);
	}

	@Override
	public final void onError(String url, int resultCode) {
		// Only result codes -3 and -1 record the url in lastBad7Html; any other error is ignored.
		if (resultCode == -3 || resultCode == -1) {
			radio.lastBad7Html = url;
		}
	}
}
