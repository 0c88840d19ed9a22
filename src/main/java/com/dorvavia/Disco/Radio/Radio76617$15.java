package com.dorvavia.Disco.Radio;

final class Radio76617$15
        implements StreamInfoTask.ResultListener {
    final Radio76617 radio;
    final AudioItem item;

    Radio76617$15(Radio76617 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo mStreamInfo) {
        Radio76617.access$3100(this.radio, this.item, mStreamInfo);
    }

    @Override
    public final void onError(String str, int error) {
        // Only error codes -3 and -1 keep the text. Any other error is ignored.
        if (error == -3 || error == -1)
            this.radio.lastBadHtml = str;
    }
}
