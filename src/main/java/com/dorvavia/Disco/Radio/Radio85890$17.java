/*
 * Shows track info for one item with nothing looked up: dialog 3 closes, title and description
 * come from the item, every other field is blanked, and dialog 2 opens.
 */
package com.dorvavia.Disco.Radio;

final class Radio85890$17 implements Runnable {
	final Radio85890 owner;
    final AudioItem item;

    Radio85890$17(Radio85890 radio, AudioItem audioItem) {
    	owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio85890.access$5200(owner);
        Radio85890.access$5400(owner);
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Radio85890.access$5000(owner);
        // The flag is set before showDialog(2) so the dialog sees current values.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
