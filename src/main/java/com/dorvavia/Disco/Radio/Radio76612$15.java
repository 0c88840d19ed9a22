/*
 * Receives the result of a metadata fetch for one audio item. Stream info goes to the radio's
 * handler along with that item, while an error only records its text.
 */
package com.dorvavia.Disco.Radio;

final class Radio76612$15 implements MetadataFetchTask.ResultListener {
    final Radio76612 radio;
    final AudioItem item;

    Radio76612$15(Radio76612 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.handleStreamInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int i) {
        // Only error codes -3 and -1 keep the returned text.
        if (i != -3 && i != -1) {
            return;
        }
        // Overwrites any earlier saved text, and the other codes leave it unchanged.
        radio.lastBad7Html = html;
    }
}
