/*
 * Receives a MetadataFetchTask result for the item in last and hands any received info to
 * Radio76608.showTrackInfo.
 */
package com.dorvavia.Disco.Radio;

final class Radio76608$15 implements MetadataFetchTask.ResultListener {
    final Radio76608 owner;
    final AudioItem last;

    Radio76608$15(Radio76608 owner, AudioItem last) {
        this.owner = owner;
        this.last = last;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        Radio76608.showTrackInfo(this.owner, this.last, info);
    }

    @Override
    public final void onFailure(String reason, int errorType) {
        // Only error types -3 and -1 keep the reason text in owner.lastBadHtml; all other failures
        // are ignored.
        if (errorType == -3 || errorType == -1) {
            this.owner.lastBadHtml = reason;
        }
    }
}
