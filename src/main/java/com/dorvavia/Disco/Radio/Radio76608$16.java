/*
 * Fills the owner's track info fields from a loaded TrackInfo and from the item's own title and
 * description, then removes dialog 3 and shows dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio76608$16 implements TrackInfoCallback {
    final Radio76608 owner;
    final AudioItem last;

    Radio76608$16(Radio76608 owner, AudioItem last) {
        this.owner = owner;
        this.last = last;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo info) {
        this.owner.removeDialog(3);
        Radio76608.dismissPendingTimers(this.owner);
        this.owner.trackInfoTitle = this.last.title;
        // A null info still shows the dialog, with artist, album and year set to empty strings.
        // The shoutcast field is always cleared.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.last.description;
        Radio76608.applyTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Radio76608.cancelProgressUpdates(this.owner);
        this.owner.showDialog(2);
    }
}
