/*
 * Passes a stream-info result straight to Radio205888.handleStreamInfo and keeps the body of some
 * errors on the radio.
 */
package com.dorvavia.Disco.Radio;

final class TrackLoadListener implements StreamInfoTask.ResultListener {

	final Radio205888 radio;
	final AudioItem item;
	
	TrackLoadListener(Radio205888 radio, AudioItem item) {
		
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo streamInfo) {
		
		Radio205888.handleStreamInfo(radio, item, streamInfo);
	}
	
	@Override
	public final void onError(String body, int statusCode) {
		
		// Only status codes -3 and -1 store the body in lastBadHtml; any other code is ignored.
		if(statusCode != -3 && statusCode != -1 ) {					
			return;
		}
		
		radio.lastBadHtml = body;
	}
}
