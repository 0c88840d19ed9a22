/*
 * Passes stream-info results for one AudioItem to Radio85888 through access$3100. It stores the
 * error text in streamInfoError only for response codes -3 and -1; any other code is dropped.
 */
package com.dorvavia.Disco.Radio;

final class StreamInfoListener implements StreamInfoLoader.ResultListener {
	final Radio85888 radio;
	final AudioItem item;
	
	StreamInfoListener(Radio85888 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStatus(String exception, int responseCode) {
		// Only these two codes record the message.
		if (responseCode != -3 && responseCode != -1) {
			return;
		}
		radio.streamInfoError = exception;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {		
		Radio85888.access$3100(radio, item, result);
	}
}
