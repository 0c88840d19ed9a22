package com.dorvavia.Disco.Radio;

final class Radio76633$17 implements Runnable {
    final Radio76633 radio;
    final AudioItem item;
    
    Radio76633$17(Radio76633 r, AudioItem i) {
        super();
        
        radio = r;
        item = i;
    }
    
    /**
     * This path fills only the item's own title and description and blanks every other field, then
     * shows the same dialog as the loaded path.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio76633.clearTrackInfo(radio);
        Radio76633.resetTrackInfoUi(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio76633.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
