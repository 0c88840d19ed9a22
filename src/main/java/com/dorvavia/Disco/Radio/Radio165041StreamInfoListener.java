/*
 * Handles metadata results for one item: a stream result is shown for that item, and on status -3
 * or -1 the error HTML is kept.
 */
package com.dorvavia.Disco.Radio;

final class Radio165041StreamInfoListener implements MetadataFetchTask.ResultListener {
	final Radio165041 radio;
	final AudioItem item;

	Radio165041StreamInfoListener(Radio165041 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo stream) {
		radio.showTrackInfo(item, stream);
	}

	@Override
	public final void onError(String html, int status) {
		if (status == -3 || status == -1)
			radio.lastBadHtml = html;
	}
}
