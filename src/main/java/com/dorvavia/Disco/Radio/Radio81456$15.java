/*
 * Receives a StreamInfoTask result for one AudioItem of a Radio81456 and passes it with that item
 * to Radio81456.access$3100. Some errors keep their text.
 */
package com.dorvavia.Disco.Radio;

final class Radio81456$15 implements StreamInfoTask.ResultListener {
	final Radio81456 radio;
	
	final AudioItem item;
	
	Radio81456$15(Radio81456 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	
	@Override
	public final void onResult(StreamInfo streamInfo) {
		Radio81456.access$3100(this.radio,
				this.item, streamInfo);
	}

	@Override
	public final void onError(String str, int i) {
		// Keep the text reported with error codes -3 and -1.
		if (i == -3 || i == -1) {
			// Any other code is ignored and leaves lastBadHtml as it was.
			this.radio.lastBadHtml = str;
		}
	}
}
