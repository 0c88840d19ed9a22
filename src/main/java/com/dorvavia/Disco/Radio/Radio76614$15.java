/*
 * Passes stream-info results for one AudioItem to Radio76614: a loaded track goes to access$3100,
 * and the error codes -1 and -3 store the returned html in lastBadHtml.
 */
package com.dorvavia.Disco.Radio;

final class Radio76614$15 implements StreamInfoLoader.Listener {
	final Radio76614 radio;
	final AudioItem item;

	Radio76614$15(Radio76614 radio, AudioItem item) {
	  this.radio = radio;
	  this.item = item;
	}

	@Override
	public final void onTrackLoaded(StreamInfo streamInfo) {
	  Radio76614.access$3100(this.radio, this.item, streamInfo);
	}

	@Override
	public final void onTrackLoadError(String html, int errorCode) {
	  switch (errorCode) {
	  // Code -2, and any code not listed, returns without storing anything.
	  case -2:
	  default:
	    return;
	  case -3:
	  case -1:
	  }
	  this.radio.lastBadHtml = html;
	}
}
