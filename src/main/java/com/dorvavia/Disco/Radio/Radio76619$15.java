/*
 * Forwards each StreamInfo result, along with the stored item, to the Radio76619 it was built
 * with.
 */
package com.dorvavia.Disco.Radio;

final class Radio76619$15 implements StreamInfoTask.ResultListener {
	Radio76619$15(Radio76619 streamInfoTask, AudioItem item) {
		super();
		this.radio = streamInfoTask;
		this.item = item; 
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		Radio76619.access$3100(radio, item, info);
	}

	@Override
	public final void onMessage(String text, int categoryId) {
		// Only categories -3 and -1 keep the text in streamInfoMessage; other categories drop it.
		switch (categoryId) {
			case -3:
			case -1:
				radio.streamInfoMessage = text;
				break;

			default:
				break;
		}
	}

	final Radio76619 radio;
	final AudioItem item;
}
