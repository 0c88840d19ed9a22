/*
 * Adapts StreamInfoTask results to Radio81460: stream info goes to processStreamInfo together with
 * the item given at construction, and some errors keep their message in lastBadHtml.
 */
package com.dorvavia.Disco.Radio;

final class StreamInfoListener implements StreamInfoTask.ResultListener {

    final Radio81460 radio;
    final AudioItem item;

    StreamInfoListener(Radio81460 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        radio.processStreamInfo(item, streamInfo);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only these two error codes keep the message
        if (code != -3 && code != -1) {
            // Any other code returns here and leaves an earlier lastBadHtml untouched.
            return;
        }
        radio.lastBadHtml = message;
    }
}
