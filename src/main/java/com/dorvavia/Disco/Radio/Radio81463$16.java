package com.dorvavia.Disco.Radio;

final class Radio81463$16 implements TrackInfoCallback {

	Radio81463$16(Radio81463 roboto, AudioItem audioItem) {
		this$0 = roboto;
		_audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first, and dialog 2 is shown only after the view is updated.
		this$0.removeDialog(3);
		this$0.hideTrackInfoProgress();
		
		this$0.trackInfoTitle = _audioItem.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			// A null result clears artist, album and year, so values from an earlier item don't
			// remain.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = _audioItem.description;

		this$0.cleanUpTrackInfoStrings();
		this$0.trackInfoShowing = true;
		this$0.updateTrackInfoView();
		this$0.showDialog(2);
	}

	final Radio81463 this$0;
	final AudioItem _audioItem;
}
