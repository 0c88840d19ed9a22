/*
 * Passes a fetched StreamInfo, with the item it was requested for, to the owner's showTrackInfo;
 * some errors are recorded on the owner.
 */
package com.dorvavia.Disco.Radio;

final class AudioItemListener implements StreamInfoTask.ResultListener
{
    final Radio76643 owner;
    final AudioItem item;
    
    AudioItemListener(Radio76643 musicZoneRadio, AudioItem audioItem)
    {
        this.owner = musicZoneRadio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo trackInfo)
    {
        owner.showTrackInfo(this.item, trackInfo);
    }
    
    @Override
    public final void onError(String reason, int httpStatus)
    {
        // Only these two error codes store the reason in owner.lastBadHtml; any other error is
        // ignored.
        if ((httpStatus == StreamInfoTask.ERROR_NO_SERVER) || (httpStatus == StreamInfoTask.ERROR_NOT_STATS_PAGE))
        {
            owner.lastBadHtml = reason;
        }
    }
}
