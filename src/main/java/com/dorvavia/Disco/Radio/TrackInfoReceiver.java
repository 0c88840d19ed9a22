package com.dorvavia.Disco.Radio;

	/**
	 * Fills the owner's track-info fields from a lookup result for one item, then shows dialog 2.
	 */
	final class TrackInfoReceiver implements TrackInfoCallback {

		private final AudioItem item;
		private final Radio165042 owner;
		
		TrackInfoReceiver(Radio165042 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			owner.removeDialog(3);
			
			Radio165042.access$5200(owner);
			
			owner.trackInfoTitle = item.title;
			
			// A null result blanks artist, album and year, so no values from an earlier track
			// remain.
			if(info != null) {
	    		owner.trackInfoArtist = info.artist;
	    		owner.trackInfoAlbum = info.album;
	    		owner.trackInfoYear = info.year;
	    	} else {
        		owner.trackInfoArtist = "";
        		owner.trackInfoAlbum = "";
        		owner.trackInfoYear = "";
	    	}
			
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Radio165042.access$5000(owner);
			owner.showingTrackInfo = true;
			Radio165042.access$5400(owner);
			owner.showDialog(2);
		}
	}
