/*
 * Runnable that shows dialog 2 for an audio item with only its title and description filled in,
 * clearing artist, album, year and Shoutcast, after removing dialog 3 and cancelling the timer.
 */
package com.dorvavia.Disco.Radio;

final class Radio76644$17 implements java.lang.Runnable {
    
    Radio76644$17(Radio76644 activity, com.dorvavia.Disco.Radio.AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.cancelTimer();
        // Unlike the TrackInfo callback, this calls prepareTrackInfo before the fields are set,
        // not after.
        this.activity.prepareTrackInfo();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.stopInteractivity();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
    
    final com.dorvavia.Disco.Radio.Radio76644 activity;
    final com.dorvavia.Disco.Radio.AudioItem audioItem;
}
