package com.dorvavia.Disco.Radio;

/**
 * Shows the track info on a result and keeps the last response text for the
 * error codes -3 and -1.
 */
final class StreamInfoResultListener implements MetadataFetchTask.ResultListener {

	private final Radio101870 radio;

	private final AudioItem item;

	StreamInfoResultListener(final Radio101870 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String lastHeader, final int errorCode) {
		// Other error codes leave lastBadHtml unchanged, so it keeps the text from the most recent
		// -3 or -1 error.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		radio.lastBadHtml = lastHeader;
	}
}
