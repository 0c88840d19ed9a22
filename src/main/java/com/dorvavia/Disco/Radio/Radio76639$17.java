/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description. It clears
 * the artist, album, year and shoutcast fields and removes dialog 3 first.
 */
package com.dorvavia.Disco.Radio;

final class Radio76639$17 implements Runnable {

    final Radio76639 this$0;
    final AudioItem item;

    Radio76639$17(Radio76639 radio76639, AudioItem audioitem) {
        this$0 = radio76639;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio76639.access$5200(this$0);
        // Unlike the track-info callback, this calls access$5400 before the fields are filled in.
        Radio76639.access$5400(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio76639.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
