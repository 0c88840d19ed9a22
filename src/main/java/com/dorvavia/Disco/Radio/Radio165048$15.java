/*
 * Receives a ShoutcastInfoLoader result for one AudioItem and passes it to
 * Radio165048.access$3100, and keeps the HTML of some errors in the radio's lastBadHtml.
 */
package com.dorvavia.Disco.Radio;

final class Radio165048$15 implements ShoutcastInfoLoader.ResultListener {

    final Radio165048 radio;
    final AudioItem item;

    Radio165048$15(Radio165048 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo i) {
        Radio165048.access$3100(radio, item, i);
    }

    @Override
    public final void onError(String html, int type) {
        // Only error types -3 and -1 store the HTML; any other type returns and leaves lastBadHtml
        // unchanged.
        if ((type != -3) &&
            (type != -1)) {
            return;
        }

        radio.lastBadHtml = html;
    }
}
