/*
 * Passes a Shoutcast fetch result on to the radio's showTrackInfo with the item; on error it
 * stores the message in lastBadHtml for codes -3 and -1 and ignores every other code.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoResultListener implements
		MetadataFetchTask.ResultListener {

	final Radio252636 radio;
	final AudioItem item;

	TrackInfoResultListener(Radio252636 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String e, int code) {
		// Only these two error codes keep the returned text.
		if (code != -3 && code != -1) {
			return;
		}
		radio.lastBadHtml = e;
	}
}
