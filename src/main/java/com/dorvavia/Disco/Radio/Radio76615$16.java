package com.dorvavia.Disco.Radio;

final class Radio76615$16 implements TrackInfoCallback {

    Radio76615$16(Radio76615 radio76615, AudioItem audioitem) {
        owner = radio76615;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new details.
        owner.removeDialog(3);
        Radio76615.access$5200(owner);
        owner.trackInfoName = item.name;
        // When no track info arrives, artist, title and album are blank. Name and description
        // still come from the item.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoTitle = trackinfo.title;
            owner.trackInfoAlbum = trackinfo.album;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoTitle = "";
            owner.trackInfoAlbum = "";
        }
        owner.trackInfoExtra = "";
        owner.trackInfoDescription = item.description;
        Radio76615.access$5000(owner);
        // The flag is set before Radio76615.access$5400 and before dialog 2 is shown.
        owner.trackInfoAvailable = true;
        Radio76615.access$5400(owner);
        owner.showDialog(2);
    }

    final Radio76615 owner;
    final AudioItem item;
}
