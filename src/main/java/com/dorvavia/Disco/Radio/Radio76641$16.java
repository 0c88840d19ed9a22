package com.dorvavia.Disco.Radio;

final class Radio76641$16 implements TrackInfoCallback {
    Radio76641$16(Radio76641 this$0_1, AudioItem item) {
        this.this$0 = this$0_1;
        this.item = item;
    }

    final Radio76641 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfoReceived(TrackInfo ti) {
        // Dialog 3 is removed before dialog 2 is shown with the filled fields.
        this$0.removeDialog(3);
        this$0.updateLyricsButton();
        this$0.trackInfoTitle = this.item.title;
        if (ti != null) {
            this$0.trackInfoArtist = ti.artist;
            this$0.trackInfoAlbum = ti.album;
            this$0.trackInfoYear = ti.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.item.description;
        this$0.populateTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.refreshOptionsMenu();
        this$0.showDialog(2);
    }
}
