/*
 * Passes the stream info resolved for one item to the radio screen, and keeps the failing HTML
 * only for two result codes.
 */
package com.dorvavia.Disco.Radio;

final class Radio76626$15 implements StreamInfoTask.ResultListener {
    final Radio76626 radio;
    final AudioItem item;

    Radio76626$15(Radio76626 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onItemResolved(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onResolveError(String lastBadHtml, int whatWasResolved) {
        // Only codes -3 and -1 record lastBadHtml; any other code leaves the earlier value in
        // place.
        if (whatWasResolved != -3 && whatWasResolved != -1) {
            return;
        }

        radio.lastBadHtml = lastBadHtml;
    }
}
