package com.dorvavia.Disco.Radio;

final class StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio81459 radio;
	final AudioItem item;

	StreamInfoListener(Radio81459 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		radio.onStreamInfo(item, streamInfo);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 record the message; any other code is dropped without effect.
		if (code == -3 || code == -1) {
			radio.streamErrorMessage = message;
		}
	}
}
