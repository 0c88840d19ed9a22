package com.dorvavia.Disco.Radio;

final class Radio76615$17 implements Runnable {

    Radio76615$17(Radio76615 radio76615, AudioItem audioitem) {
        owner = radio76615;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same result as a null track info, but Radio76615.access$5400 runs before the fields are
        // filled, not after.
        owner.removeDialog(3);
        Radio76615.access$5200(owner);
        Radio76615.access$5400(owner);
        owner.trackInfoName = item.name;
        owner.trackInfoArtist = "";
        owner.trackInfoTitle = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoExtra = "";
        owner.trackInfoDescription = item.description;
        Radio76615.access$5000(owner);
        // The flag is set before dialog 2 is shown.
        owner.trackInfoAvailable = true;
        owner.showDialog(2);
    }

    final Radio76615 owner;
    final AudioItem item;
}
