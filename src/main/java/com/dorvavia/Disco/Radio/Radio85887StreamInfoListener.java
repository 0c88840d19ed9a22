/*
 * Passes StreamInfoTask results for one AudioItem to Radio85887: a result goes to showTrackInfo,
 * while a failure with code -3 or -1 stores the given string in lastBad7Html; any other code is
 * ignored.
 */
package com.dorvavia.Disco.Radio;

final class Radio85887StreamInfoListener
implements StreamInfoTask.ResultListener {
	
	final Radio85887 radio;
	final AudioItem item;
	
	Radio85887StreamInfoListener(Radio85887 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
	
	@Override
	public final void onFailure(String badOutputOrStreamUrl, int nullOrExceptionOrInterruptedHandling) {
		switch(nullOrExceptionOrInterruptedHandling) {
		case -3:
		case -1:
			radio.lastBad7Html = badOutputOrStreamUrl;
		}
	}
	
}
