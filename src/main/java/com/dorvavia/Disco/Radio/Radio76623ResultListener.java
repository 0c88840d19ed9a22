/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem and passes it to Radio76623: a
 * result goes to showStreamInfo. For error codes -3 and -1, the error string is stored in
 * lastBadHtml, and any other code is ignored.
 */
package com.dorvavia.Disco.Radio;

final class Radio76623ResultListener  implements MetadataFetchTask.ResultListener {
    final Radio76623 radio76623;
    final AudioItem item;

    Radio76623ResultListener(Radio76623 radio76623i, AudioItem audioitem)
    {
        radio76623 = radio76623i;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo streaminfo)
    {
        radio76623.showStreamInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only these error codes keep the returned page
        switch (i)
        {
            default:
                return;

            case -3:
            case -1:
                radio76623.lastBadHtml = s;
                break;
        }
    }
}
