/*
 * Runnable that removes the owner's dialog 3, clears its pending track-info task and item, loads
 * the item's title and description into the owner's track-info fields, and then shows dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoReadyTask implements Runnable
{
    final AudioItem item;
    final Radio76643 owner;
    
    TrackInfoReadyTask(Radio76643 musicZoneRadio, AudioItem audioItem)
    {
        this.owner = musicZoneRadio;
        this.item = audioItem;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearPendingTrackInfoItem();
        
        owner.trackInfoTitle = item.title;
        // Only the title and description come from the item; the other fields are blanked, so
        // values from an earlier track are overwritten.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.resetTrackInfoScroll();

        // The fields are all set before showDialog(2), so they are in place when the dialog is
        // shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
