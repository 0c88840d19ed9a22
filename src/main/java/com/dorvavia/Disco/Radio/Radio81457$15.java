package com.dorvavia.Disco.Radio;

/**
 * Shows stream info for an audio item upon its retrieval.
 * 
 */
final class Radio81457$15 implements StreamInfoTask.ResultListener {

	/**
	 * create a listener to show stream info upon its retrieval.
	 * @param r activity in which to show the info.
	 * @param i audio item whose info is shown.
	 */
	Radio81457$15(final Radio81457 r, final AudioItem i) {
		radio = r;
		item = i;
	}

	/**
	 * Display stream info for the given audio item.
	 */
	@Override
	public final void onResult(final StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	/**
	 * Remember the URL for which stream info could not be retrieved.
	 */
	@Override
	public final void onError(final String url, final int errorCode) {
		// -3 falls through to -1, so both codes record the URL. Any other code leaves lastBadHtml
		// unchanged.
		switch(errorCode) {
		  case -3:
		  case -1: radio.lastBadHtml = url;
		}
	}

	private final AudioItem item;
	private final Radio81457 radio;
}
