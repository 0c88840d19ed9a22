package com.dorvavia.Disco.Radio;

final class Radio76641$15 implements MetadataFetchTask.ResultListener {
    Radio76641$15(Radio76641 this$0_1, AudioItem item) {
        this.this$0 = this$0_1;
        this.item = item;
    }

    final Radio76641 this$0;
    final AudioItem item;

    @Override
    public final void onMetadataFetched(StreamInfo info) {

        this$0.onMetadataFetchCompleted(this.item, info);
    }

    @Override
    public final void onFetchStatus(String html, int responseCode) {
        // Only response codes -3 and -1 keep the returned html. Other codes are ignored.
        if (responseCode == -3 || responseCode == -1) {
            this$0.lastBadHtml = html;
        }
    }
}
