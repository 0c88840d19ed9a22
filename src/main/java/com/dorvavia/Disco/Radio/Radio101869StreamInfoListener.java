/*
 * Forwards a stream-info result for one audio item to the radio's track-info display. On errors,
 * only ERROR_NO_SERVER and ERROR_NOT_STATS_PAGE store the message in the radio's lastBadHtml
 * field; every other code is ignored.
 */
package com.dorvavia.Disco.Radio;

import com.dorvavia.Disco.Radio.StreamInfoTask.ResultListener;

final class Radio101869StreamInfoListener implements StreamInfoTask.ResultListener
{
    Radio101869StreamInfoListener(Radio101869 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result)
    {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        switch (code)
        {
            case StreamInfoTask.ERROR_NO_SERVER: 
            case StreamInfoTask.ERROR_NOT_STATS_PAGE: 
                radio.lastBadHtml = message;
                break;
        }
    }

    final Radio101869 radio;
    final AudioItem item;
}
