/*
 * Receives a StreamInfoTask result for one AudioItem and passes a successful StreamInfo, with the
 * item, to Radio76621.access$3100. For error codes -3 and -1 it stores the bad HTML in
 * radio.lastBadHtml; other codes are ignored.
 */
package com.dorvavia.Disco.Radio;

final class Radio76621$15 implements StreamInfoTask.ResultListener {
    final Radio76621 radio;
    final AudioItem item;

    Radio76621$15(Radio76621 p_radio, AudioItem p_item)
    {
        this.radio = p_radio;
        this.item = p_item;
    }

    @Override
    public final void onResult(StreamInfo p_streamInfo)
    {
        Radio76621.access$3100(this.radio, this.item, p_streamInfo);
    }

    @Override
    public final void onError(String p_sBadHtml, int p_errorCode)
    {
        switch (p_errorCode)
        {
            case -3:
            case -1:
                this.radio.lastBadHtml = p_sBadHtml;
                return;
        }
    }
}
