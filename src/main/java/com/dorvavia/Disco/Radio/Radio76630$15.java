/*
 * Listener for a stream info lookup on one audio item, which passes each result on to the radio
 * object together with that item.
 */
package com.dorvavia.Disco.Radio;

/*******************************************************************************************
 * Receives the stream info looked up for an audio item.
 *******************************************************************************************/
final class Radio76630$15 implements StreamInfoTask.ResultListener {
    private final AudioItem item;
    final Radio76630 radio;

    Radio76630$15(final Radio76630 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamInfo streamInfo) {
        Radio76630.access$3100(radio, this.item, streamInfo);
    }

    @Override
    public final void onError(final String errormsg, final int errornum) {
        // Error codes -3 and -1 both store the message in lastBadHtml on the radio; any other code
        // leaves the radio unchanged.
        switch (errornum) {
            case -3:
            case -1:
                radio.lastBadHtml = errormsg;
        }
    }
}
