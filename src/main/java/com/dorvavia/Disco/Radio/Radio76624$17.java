package com.dorvavia.Disco.Radio;

final class Radio76624$17 implements Runnable {
	final Radio76624 outer;
	final AudioItem item;
	
	Radio76624$17(Radio76624 r, AudioItem i) {
		outer = r;
		item = i;
	}

	@Override
	public final void run() {
		// This path has no track info: it sets the same fields as the callback, with artist, album
		// and year blank.
		outer.removeDialog(3);
		outer.executeCheckAudioState();
		outer.reshowControlsIfAppropriate();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.fillTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
};
