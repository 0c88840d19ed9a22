package com.dorvavia.Disco.Radio;

final class Radio76633$16 implements TrackInfoCallback {
    final Radio76633 radio;
    final AudioItem item;
    
    Radio76633$16(Radio76633 r, AudioItem m) {
        super();
        
        radio = r;
        item = m;
    }

    /**
     * A null trackInfo still shows the dialog, with artist, album and year blank. The title and
     * description always come from the item. The fields are set before refreshTrackInfoViews reads
     * them.
     */
    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio76633.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio76633.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio76633.resetTrackInfoUi(radio);
        radio.showDialog(2);
    }
}
