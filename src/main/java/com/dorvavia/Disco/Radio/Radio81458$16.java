/*
 * Fills the info fields of Radio81458 for one AudioItem when track info arrives, then shows dialog
 * 2 after removing dialog 3. Title and description come from the item. Artist, track title and
 * album come from trackInfo, or are set to empty strings when it is null, and infoComment is
 * cleared either way.
 */
package com.dorvavia.Disco.Radio;

final class Radio81458$16
        implements com.dorvavia.Disco.Radio.TrackInfoCallback
{
    final Radio81458 this$0;
    final AudioItem val$itemToPlay;

    Radio81458$16(Radio81458 radio, AudioItem itemToPlay)
    {
        this$0 = radio;
        val$itemToPlay = itemToPlay;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.this$0.removeDialog(3);
        this.this$0.makeCurrentTitleButtonsDisabled();
        this.this$0.infoTitle = this.val$itemToPlay.title;
        if ( trackInfo != null )
        {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoTrackTitle = trackInfo.title;
            this.this$0.infoAlbum = trackInfo.album;
        }
        else
        {
            this.this$0.infoArtist = "";
            this.this$0.infoTrackTitle = "";
            this.this$0.infoAlbum = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$itemToPlay.description;
        this.this$0.prepareInformationAndButtonsForOperatingMode();
        // infoReady is set only after every info field has been filled and the buttons prepared.
        this.this$0.infoReady = true;
        this.this$0.updatePlayButtonResource();
        this.this$0.showDialog(2);
    }
}
