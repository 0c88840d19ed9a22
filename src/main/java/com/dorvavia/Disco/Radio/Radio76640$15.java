/*
 * Receives the result of a metadata fetch for one audio item. A ShoutcastInfo result goes to
 * Radio76640.showTrackInfo together with the radio and the item, while errors of type -3 or -1
 * store the returned HTML on the radio as lastBadHtml.
 */
package com.dorvavia.Disco.Radio;

final class Radio76640$15 implements MetadataFetchTask.ResultListener {
    final Radio76640 radio;
    final AudioItem item;

    Radio76640$15(Radio76640 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        Radio76640.showTrackInfo(this.radio, this.item, result);
    }

    @Override
    public final void onError(String badHtml, int errorType) {
        switch (errorType) {
            // Both cases fall into an empty default, so no other error type changes the radio.
            case -3:
            case -1:
                this.radio.lastBadHtml = badHtml;
            default:
        }
    }
}
