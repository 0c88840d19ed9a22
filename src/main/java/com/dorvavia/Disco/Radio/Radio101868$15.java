/*
 * Handles the result of a metadata fetch for one audio item: stream info is passed to the activity
 * to show with that item, and on error codes -3 or -1 the message is kept.
 */
package com.dorvavia.Disco.Radio;

final class Radio101868$15
    implements MetadataFetchTask.ResultListener
{

    @Override
    public final void onStreamInfo(ShoutcastInfo shoutcastinfo)
    {
        radio.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other error code leaves lastBadHtml as it was.
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    Radio101868$15(Radio101868 radio101868, AudioItem audioitem)
    {
        radio = radio101868;
        item = audioitem;
    }

    final Radio101868 radio;
    final AudioItem item;
}
