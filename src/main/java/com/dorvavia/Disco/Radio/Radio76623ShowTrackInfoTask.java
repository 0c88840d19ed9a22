/*
 * Runnable that shows dialog 2 for one item without any looked-up details. It removes dialog 3,
 * stops any lookup, fills the title and description from the item, blanks the other fields,
 * refreshes the track info and marks it as showing.
 */
package com.dorvavia.Disco.Radio;

final class Radio76623ShowTrackInfoTask implements Runnable {
    final Radio76623 radio76623;
    final AudioItem item;

    Radio76623ShowTrackInfoTask(Radio76623 radio76623i, AudioItem audioitem) {
        radio76623 = radio76623i;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio76623.removeDialog(3);
        radio76623.stopTrackInfoLookup();
        radio76623.prepareTrackInfoDialog();
        radio76623.trackInfoTitle = item.title;
        // Blanks are written on purpose, so values from an earlier track do not carry over into
        // this dialog.
        radio76623.trackInfoArtist = "";
        radio76623.trackInfoAlbum = "";
        radio76623.trackInfoYear = "";
        radio76623.trackInfoShoutcast = "";
        radio76623.trackInfoDescription = item.description;
        radio76623.refreshTrackInfo();
        radio76623.trackInfoShowing = true;
        radio76623.showDialog(2);
    }
}
