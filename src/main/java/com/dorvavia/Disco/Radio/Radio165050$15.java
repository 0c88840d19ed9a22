/*
 * Forwards a stream-info result for the held AudioItem to Radio165050 through access$3100. On a
 * load error it keeps the error text in radio.lastBadHtml only for codes -3 and -1 and ignores all
 * others.
 */
package com.dorvavia.Disco.Radio;

final class Radio165050$15
        implements StreamInfoTask.ResultListener
{

    final Radio165050 radio;

    final AudioItem item;

    Radio165050$15(Radio165050 radio1, AudioItem radioitem)
    {
        radio = radio1;
        item = radioitem;
    }

    @Override
    public final void onPlaylistResult(StreamInfo streaminfo)
    {
        Radio165050.access$3100(radio, item, streaminfo);
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            radio.lastBadHtml = s;
        }
    }
}
