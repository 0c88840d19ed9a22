/*
 * Passes the stream info lookup result for one audio item to Radio205886. On an error it stores
 * the response body in lastBadHtml, but only for error types -3 and -1.
 */
package com.dorvavia.Disco.Radio;

// receives the stream info lookup result for an audio item
final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
	Radio205886 radio;
	
	AudioItem item;
	
	TrackInfoResultListener(Radio205886 radio, AudioItem item) {
		this.radio = radio;
		
		this.item = item;
	}
	
	@Override
	public final void onResult(final StreamInfo streamInfo) { radio.handleStreamInfo(item, streamInfo); }
	@Override
	public final void onError(String bodyString, int errorType) {
		if ((errorType != -3) && (errorType != -1)) { return; }
		radio.lastBadHtml = bodyString;
	}
}
