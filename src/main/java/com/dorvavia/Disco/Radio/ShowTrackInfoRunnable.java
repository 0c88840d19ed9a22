package com.dorvavia.Disco.Radio;

	/**
	 * Shows track info from the item alone, without a lookup result, then shows dialog 2.
	 */
	final class ShowTrackInfoRunnable implements Runnable {
		
			private final AudioItem item;
			private final Radio165042 owner;
			
			ShowTrackInfoRunnable(Radio165042 owner, AudioItem item) {
				this.owner = owner;
				this.item = item;
			}
	
			@Override
			public final void run() {
				owner.removeDialog(3);
				Radio165042.access$5200(owner);
				Radio165042.access$5400(owner);
				owner.trackInfoTitle = item.title;
				// Lookup fields are blanked so nothing from an earlier track remains.
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;
				Radio165042.access$5000(owner);
				owner.showingTrackInfo = true;
				owner.showDialog(2);
			}
		}
