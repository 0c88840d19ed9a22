/*
 * Listener tied to one radio object and one audio item; a metadata result is handed to the radio
 * for display, and the HTML from selected errors is stored on it.
 */
package com.dorvavia.Disco.Radio;

final class Radio165046$15 implements
        MetadataFetchTask.ResultListener {
            final Radio165046 radio;
            final AudioItem item;

        Radio165046$15(Radio165046 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

    @Override
    public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int error) {
        // Only the responses of errors -3 and -1 are kept
        if (error != -3 && error != -1) {
            return;
        } else {
            // Overwrites any HTML stored by an earlier qualifying error.
            radio.lastBadHtml = html;
            return;
        }
    }
}
