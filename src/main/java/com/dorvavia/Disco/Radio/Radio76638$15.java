/*
 * Passes metadata fetch results for an audio item to Radio76638: metadata goes to showTrackInfo,
 * and for error ids -3 and -1 the HTML is kept in lastBadHtml; other ids are ignored.
 */
package com.dorvavia.Disco.Radio;

final class Radio76638$15 implements MetadataFetchTask.ResultListener {
    final Radio76638 radio;
    final AudioItem item;

    Radio76638$15(Radio76638 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }

	@Override
	public final void onMetadata(ShoutcastInfo shoutcastInfo) {
		Radio76638.showTrackInfo(radio, item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int errorId) {
		switch (errorId) {
		case -3:
			radio.lastBadHtml = html;
			break;
		case -1:
			radio.lastBadHtml = html;
		}
	}  
}
