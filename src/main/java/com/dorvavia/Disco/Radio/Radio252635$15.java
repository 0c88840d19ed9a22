/*
 * Receives the result of a stream-info lookup for one audio item and passes the item and its
 * StreamInfo to Radio252635.access$3100; on error codes -3 and -1 it keeps the error text in
 * lastBadHtml.
 */
package com.dorvavia.Disco.Radio;

final class Radio252635$15
    implements StreamInfoTask.ResultListener
{

    final Radio252635 outer;
    final AudioItem item;

    Radio252635$15(Radio252635 radio, AudioItem item1)
    {
        super();
        outer = radio;
        item = item1;
    }

    @Override
    public final void onResult(StreamInfo info)
    {
        Radio252635.access$3100(outer, item, info);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Code -2 and any other code are ignored.
        switch (i) {
        case -2:
        default:
            break;

        case -3: 
        case -1: 
            outer.lastBadHtml = s;
            break;
        }
    }
}
