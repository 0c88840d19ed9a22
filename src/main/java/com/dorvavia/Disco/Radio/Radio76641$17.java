package com.dorvavia.Disco.Radio;

final class Radio76641$17 implements Runnable {
    Radio76641$17(Radio76641 this$0_1, AudioItem item) {
        this.this$0 = this$0_1;
        this.item = item;
    }

    final Radio76641 this$0;
    final AudioItem item;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.updateLyricsButton();
        this$0.refreshOptionsMenu();
        this$0.trackInfoTitle = this.item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.item.description;
        this$0.populateTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
