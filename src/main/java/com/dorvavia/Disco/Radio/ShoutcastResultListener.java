/*
 * Listener that passes a fetched ShoutcastInfo to the owner's showTrackInfo; for error codes -1
 * and -3 it stores the track name in owner.lastBadHtml, and it ignores -2 and every other code.
 */
package com.dorvavia.Disco.Radio;

final class ShoutcastResultListener implements MetadataFetchTask.ResultListener {
    final Radio76628 owner;
    final AudioItem item;

    @Override
    public void onResult(ShoutcastInfo s) {
        owner.showTrackInfo(item, s);
    }

    @Override
    public void onError(String trackName, int errCode) {
        switch (errCode) {
            case -3:
            case -1:
                break;
            case -2:
            default:
                return;
        }
        owner.lastBadHtml = trackName;
    }

    ShoutcastResultListener(Radio76628 radio76628, AudioItem item) {
        owner = radio76628;
        this.item = item;
    }
}
