/*
 * Relays a metadata fetch for one AudioItem back to Radio76648: on success it shows the track info
 * for that item.
 */
package com.dorvavia.Disco.Radio;

final class Radio76648$15 implements MetadataFetchTask.ResultListener {
	
	private final Radio76648 radio;
	private final AudioItem item;
	
	Radio76648$15(final Radio76648 pRadio, final AudioItem pItem) {
		radio = pRadio;
		item = pItem;
	}
	
	@Override
	public final void onMetadataFetched(final ShoutcastInfo metadata) {
		radio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(final String content, final int responseCode) {
		// Only response codes -3 and -1 keep the raw content in lastBadHtml; any other code is
		// ignored.
		switch (responseCode) {
		case -3:
		case -1:
			radio.lastBadHtml = content;
			break;
		}
	}
}
