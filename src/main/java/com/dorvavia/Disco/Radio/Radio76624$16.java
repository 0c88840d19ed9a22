package com.dorvavia.Disco.Radio;

final class Radio76624$16 implements TrackInfoCallback {
	final Radio76624 outer;
	final AudioItem item;
	
	Radio76624$16(Radio76624 r, AudioItem i) {
		outer = r;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.executeCheckAudioState();
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is cleared on both paths.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.fillTrackInfo();
		outer.showingTrackInfo = true;
		outer.reshowControlsIfAppropriate();
		outer.showDialog(2);
	}
};
