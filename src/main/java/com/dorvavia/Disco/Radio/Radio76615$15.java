package com.dorvavia.Disco.Radio;

final class Radio76615$15 implements StreamInfoTask.ResultListener {

    Radio76615$15(Radio76615 radio76615, AudioItem audioitem) {
        owner = radio76615;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo streaminfo) {
        // The result goes to the owner together with the item captured when this listener was
        // made.
        Radio76615.access$3100(owner, item, streaminfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in streamError; every other error code is
        // ignored.
        switch (code) {
            default:
                break;

            case -3: 
            case -1: 
                owner.streamError = message;
                break;
        }
    }

    final Radio76615 owner;
    final AudioItem item;
}
