/*
 * Receives track info for one audio item, closes dialog 3 and fills the owner's track-info fields
 * from the item and the lookup before showing dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio85890$16 implements TrackInfoCallback {
	final Radio85890 owner;
	final AudioItem item;

    Radio85890$16(Radio85890 radio, AudioItem audioItem) {
    	owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio85890.access$5200(owner);
        owner.trackInfoTitle = this.item.title;
        // A null lookup blanks artist, album and year, so values from an earlier item are not
        // shown.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Radio85890.access$5000(owner);
        // The flag and the fields are set before showDialog(2) so the dialog sees current values.
        owner.showingTrackInfo = true;
        Radio85890.access$5400(owner);
        owner.showDialog(2);
    }
}
