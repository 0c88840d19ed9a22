/*
 * Handles the outcome of a metadata fetch for one audio item: a result is passed with that item to
 * its Radio85890 owner, and error text is kept only for codes -1 and -3.
 */
package com.dorvavia.Disco.Radio;

final class Radio85890$15 implements MetadataFetchTask.ResultListener {
	final Radio85890 owner;
    final AudioItem item;

    Radio85890$15(Radio85890 radio, AudioItem audioItem) {
    	owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        Radio85890.access$3100(owner, item, shoutcastInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Codes -1 and -3 store the error text in owner.lastBadHtml; any other code is dropped.
        switch (i) {
            case -3:
            case -1:
                owner.lastBadHtml = str;
                return;
            default:
                return;
        }
    }
}
