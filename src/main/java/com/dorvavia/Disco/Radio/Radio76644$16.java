/*
 * Fills the activity's track-info fields for one audio item from a TrackInfo callback, then shows
 * dialog 2 after removing dialog 3 and cancelling the activity's timer. Title and description
 * always come from the audio item; a null TrackInfo leaves artist, album and year empty, and the
 * Shoutcast field is always cleared.
 */
package com.dorvavia.Disco.Radio;

final class Radio76644$16 implements TrackInfoCallback {
    
    Radio76644$16(Radio76644 activity, com.dorvavia.Disco.Radio.AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.cancelTimer();
        this.activity.trackInfoTitle = this.audioItem.title;
        if (trackInfo == null) {
            {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
        } else {
            {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            }
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.stopInteractivity();
        // Set before prepareTrackInfo and showDialog, so both see that track info is being shown.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfo();
        this.activity.showDialog(2);
    }
    
    final com.dorvavia.Disco.Radio.Radio76644 activity;
    final com.dorvavia.Disco.Radio.AudioItem audioItem;
}
