package com.dorvavia.Disco.Radio;

final class Radio81463$17 implements Runnable {

	final Radio81463 this$0;

	Radio81463$17(Radio81463 radio81463, AudioItem audioItem) {
		this$0 = radio81463;
		_audioItem = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.hideTrackInfoProgress();
		// Unlike the TrackInfoCallback path, the view is updated here before the fields below are
		// reset.
		this$0.updateTrackInfoView();

		this$0.trackInfoTitle = _audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = _audioItem.description;
		
		this$0.cleanUpTrackInfoStrings();
		this$0.trackInfoShowing = true;
		
		this$0.showDialog(2);
	}
	
	final AudioItem _audioItem;
}
