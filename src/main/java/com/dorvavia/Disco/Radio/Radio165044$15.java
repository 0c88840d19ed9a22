/*
 * Handles a stream info lookup for one audio item by showing the result on the radio screen; for
 * error codes -3 and -1 it only stores the returned HTML in lastBadHtml, and it ignores other
 * codes.
 */
package com.dorvavia.Disco.Radio;

final class Radio165044$15 implements StreamInfoTask.ResultListener {

	final Radio165044 radio;
	final AudioItem item;

	Radio165044$15(Radio165044 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
	
	@Override
	public final void onError(String badhtml, int httpReply) {		
		if (httpReply == -3 || httpReply == -1) {
			radio.lastBadHtml = badhtml;
		}
	}
}
