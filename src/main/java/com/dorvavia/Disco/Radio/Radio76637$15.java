package com.dorvavia.Disco.Radio;

/**
 * Listener for a metadata fetch about one AudioItem.
 */
final class Radio76637$15 implements MetadataFetchTask.ResultListener {
	final Radio76637 radio;
	final AudioItem item;

	Radio76637$15(Radio76637 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int error) {
		switch (error) {
		// Only error codes -3 and -1 keep the HTML; all other codes are ignored.
		case -3:
		case -1:
			// We have some bad HTML
			radio.lastBadHtml = html;
			break;
		}
	}
}
