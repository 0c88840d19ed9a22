/*
 * Routes metadata fetch results for one AudioItem back to the Radio76632 it holds: loaded
 * Shoutcast info is passed with the item to access$3100.
 */
package com.dorvavia.Disco.Radio;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final AudioItem val$item;
    final Radio76632 this$0;

    TrackInfoResultListener(Radio76632 radio, AudioItem item)
    {
        this.this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastinfo)
    {
        Radio76632.access$3100(this$0, val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String response, int code)
    {
        // Only codes -1 and -3 keep the response text in lastBadHtml; any other code is ignored,
        // and the default label's position does not change that.
        switch(code) {
            default:
                return;
            case -1:
            case -3:
                this$0.lastBadHtml = response;
                return;
        }

    }
}
