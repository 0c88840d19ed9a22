/*
 * Callback for a metadata fetch made for one AudioItem on a Radio76639. A result is handed back to
 * the radio along with that item, and some error codes store the error text on the radio.
 */
package com.dorvavia.Disco.Radio;

final class Radio76639$15 implements com.dorvavia.Disco.Radio.MetadataFetchTask.ResultListener {

    final Radio76639 radio;
    final AudioItem item;

    Radio76639$15(Radio76639 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        // Passes the radio, the item captured at construction and the received info to
        // Radio76639.access$3100.
        Radio76639.access$3100(this.radio, this.item, info);
    }

    @Override
    public final void onError(String s, int errorCode) {
        // Only codes -1 and -3 record the text in lastBadHtml. Codes 0 and -2, and any other code,
        // are ignored.
        switch (errorCode) {
            case 0:
                break;
            case -1:
                this.radio.lastBadHtml = s;
                break;
            case -2:
                break;
            case -3:
                this.radio.lastBadHtml = s;
                break;
        }
    }
}
