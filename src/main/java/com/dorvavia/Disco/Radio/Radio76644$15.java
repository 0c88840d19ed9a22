/*
 * Handles the result of a metadata fetch for one audio item on behalf of the activity it was built
 * with. A result is shown through showTrackInfo; a failure with error code -3 or -1 stores the bad
 * response text in the activity's lastBadHtml, and any other code is dropped.
 */
package com.dorvavia.Disco.Radio;

final class Radio76644$15 implements MetadataFetchTask.ResultListener {
    
    Radio76644$15(Radio76644 activity, com.dorvavia.Disco.Radio.AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onResult(ShoutcastInfo result) {
        this.activity.showTrackInfo(this.audioItem, result);
    }
    
    @Override
    public final void onFailure(String badResults, int errorCode) {
        // only these error codes keep the bad response
        switch (errorCode) {
            case -3: 
            case -1: {
                this.activity.lastBadHtml = badResults;
            }
        }
    }
    
    final com.dorvavia.Disco.Radio.Radio76644 activity;
    final com.dorvavia.Disco.Radio.AudioItem audioItem;
}
