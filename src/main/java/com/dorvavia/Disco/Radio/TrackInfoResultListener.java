/*
 * Passes a fetched ShoutcastInfo with its audio item to finishGettingTrackInfo; on error it keeps
 * the returned html in lastBadHtml only for status codes -3 and -1 and ignores the rest.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	@Override
	public final void onResult(ShoutcastInfo result) {
		radio.finishGettingTrackInfo(item, result);
	}
	@Override
	public final void onError(String html, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			radio.lastBadHtml = html;
		}
	}
	TrackInfoResultListener(Radio205887 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	final Radio205887 radio;
	final AudioItem item;
};
