/*
 * Passes a stream info task's result for one AudioItem to the radio: success shows its track info,
 * and error codes -3 and -1 store the returned text in lastLoadedHtml.
 */
package com.dorvavia.Disco.Radio;

/**
 * Listener for a stream info task started for an AudioItem.
 */
final class Radio81462$15 implements StreamInfoTask.ResultListener {
	private final Radio81462 radio;
	private final AudioItem item;

	Radio81462$15(Radio81462 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String result, int responseCode) {
		switch (responseCode) {
			case -3:
				// fall through
			case -1:
				radio.lastLoadedHtml = result;

				break;
			// Any other error code is ignored.
			default:
				break;
		}
	}
}
