/*
 * Metadata-fetch listener for one Radio76609 and AudioItem: a result is passed with both to
 * Radio76609.access$3100, error codes -3 and -1 store their text in lastBadHtml, and any other
 * error is ignored.
 */
package com.dorvavia.Disco.Radio;

final class Radio76609$15 implements MetadataFetchTask.ResultListener {
    final Radio76609 radio;
    final AudioItem item;

    Radio76609$15(Radio76609 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        Radio76609.access$3100(this.radio, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String str, int i) {
        switch(i) {
        case -3:
        case -1:
            this.radio.lastBadHtml = str;
            return;
        default:
            return;
        }
    }
}
