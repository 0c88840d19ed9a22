/*
 * Status codes -3 and -1 store the html in radio.lastBadHtml, and other codes do nothing. Received
 * info is passed on with the item to radio.showTrackInfo.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoResultListener implements ResultListener {
	final Radio81464 radio;
	final AudioItem item;

	TrackInfoResultListener(Radio81464 ui, AudioItem ai) {
		radio = ui;
		item = ai;
	}

	@Override
	public void onStatus(String html, int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	@Override
	public void onInfoReceived(ShoutcastInfo i) {
		radio.showTrackInfo(item, i);
	}

}
