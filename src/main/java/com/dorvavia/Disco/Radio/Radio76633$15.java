package com.dorvavia.Disco.Radio;

final class Radio76633$15 implements StreamInfoTask.ResultListener {
    final Radio76633 radio;
    final AudioItem item;
    
    Radio76633$15(Radio76633 r, AudioItem i) {
        super();
        
        radio = r;
        item = i;
    }
    
    @Override
    public final void onResult(StreamInfo info) {
        Radio76633.showTrackInfo(radio, item, info);
    }

    /**
     * Only the codes -3 and -1 store the message in lastBadHtml. Any other code is ignored.
     */
    @Override
    public final void onError(String message, int what) {
        if ((what == -3) || (what == -1)) {
            radio.lastBadHtml = message;
        }
    }
}
