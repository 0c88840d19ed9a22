/*
 * Receives the StreamInfoTask result for one item: stream info is passed to Radio81458 together
 * with the captured item, and error messages are kept only for two codes.
 */
package com.dorvavia.Disco.Radio;

final class Radio81458$15
        implements com.dorvavia.Disco.Radio.StreamInfoTask.ResultListener
{
    final Radio81458 this$0;
    final AudioItem val$itemToPlay;

    Radio81458$15(Radio81458 radio, AudioItem itemToPlay)
    {
        this$0 = radio;
        val$itemToPlay = itemToPlay;
    }

    @Override
    public final void onStreamInfo(StreamInfo result)
    {
        this.this$0.updateCorrectParametersFromStreamInfo(this.val$itemToPlay, result);
    }

    @Override
    public final void onError(String message, int progress)
    {
        // Only progress codes -3 and -1 store the message; any other code leaves
        // streamErrorMessage as it was.
        if ( progress == -3 || progress == -1 )
        {
            this.this$0.streamErrorMessage = message;
        }
    }
}
