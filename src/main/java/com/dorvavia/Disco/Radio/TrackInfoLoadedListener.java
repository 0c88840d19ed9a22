/*
 * Callback that fills the owner's track-info fields from the AudioItem plus any TrackInfo result,
 * then updates the views, marks track info as showing, refreshes its state and swaps dialog 3 for
 * dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoLoadedListener implements TrackInfoCallback {
    final Radio76628 owner;
    final AudioItem item;

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfoView();
        owner.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank instead of
        // failing.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoState();
        owner.showDialog(2);
    }

    TrackInfoLoadedListener(Radio76628 radio76628, AudioItem item) {
        owner = radio76628;
        this.item = item;
    }
}
