/*
 * Shows the track info dialog for last using only the item's title and description, with every
 * other track info field set to empty.
 */
package com.dorvavia.Disco.Radio;

final class Radio76608$17 implements Runnable {
    final Radio76608 owner;
    final AudioItem last;

    Radio76608$17(Radio76608 owner, AudioItem last) {
        this.owner = owner;
        this.last = last;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed and timers and progress updates are stopped before the fields are
        // filled and dialog 2 opens.
        this.owner.removeDialog(3);
        Radio76608.dismissPendingTimers(this.owner);
        Radio76608.cancelProgressUpdates(this.owner);
        this.owner.trackInfoTitle = this.last.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.last.description;
        Radio76608.applyTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
