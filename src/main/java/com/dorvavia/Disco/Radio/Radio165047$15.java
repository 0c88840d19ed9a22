/*
 * Handles a metadata fetch for one AudioItem, passing stream info to Radio165047 along with the
 * item.
 */
package com.dorvavia.Disco.Radio;

final class Radio165047$15 implements MetadataFetchTask.ResultListener {
    final Radio165047 radio;
    final AudioItem item;

    Radio165047$15(Radio165047 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo stream_info) {
        Radio165047.access$3100(radio, item, stream_info);
    }

    @Override
    public final void onError(String bad_html, int error_code) {
        // Codes -3 and -1 keep bad_html in radio.lastBadHtml; -2, 0 and any other code are
        // ignored.
        switch (error_code) {
        case -3:
        case -1:
            radio.lastBadHtml = bad_html;
            return;

        case -2:
        case 0:
            return;
        }
    }
}
