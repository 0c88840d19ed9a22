/*
 * Passes a stream-info result for one AudioItem to Radio205889.showTrackInfo; on error it only
 * records the failing peer name.
 */
package com.dorvavia.Disco.Radio;

final class Radio205889StreamInfoListener implements ResultListener {
	final  Radio205889 radio205889;
	final AudioItem audioItem;

	Radio205889StreamInfoListener(final Radio205889 radio205889, final AudioItem audioItem) {
		this.radio205889 = radio205889;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(final StreamInfo result) {
		radio205889.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onError(final String peerName, final int statusCode) {
		// Any other status code leaves lastFailedUrl unchanged.
		if (statusCode == -3 || statusCode == -1) {
			radio205889.lastFailedUrl = peerName;
		}
	}
}
