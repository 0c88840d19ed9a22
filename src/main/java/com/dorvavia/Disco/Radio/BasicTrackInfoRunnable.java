/*
 * Runnable that fills the owner's track-info fields from the AudioItem's title and description
 * only, blanks artist, album, year and shoutcast text, updates the views, then removes dialog 3
 * and shows dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class BasicTrackInfoRunnable implements Runnable {
    final Radio76628 owner;
    final AudioItem item;

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoView();
        owner.refreshTrackInfoState();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    BasicTrackInfoRunnable(Radio76628 radio76628, AudioItem item) {
        owner = radio76628;
        this.item = item;
    }
}
