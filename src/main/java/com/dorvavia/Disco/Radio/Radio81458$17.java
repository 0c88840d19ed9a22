/*
 * Fills the info fields of Radio81458 for an item without track details: title and description
 * come from the item, and artist, track title, album and comment are set to empty. Unlike
 * Radio81458$16, it updates the play button before setting the fields, then shows dialog 2.
 */
package com.dorvavia.Disco.Radio;

final class Radio81458$17
        implements Runnable
{
    final Radio81458 this$0;
    final AudioItem val$itemToPlay;

    Radio81458$17(Radio81458 radio, AudioItem itemToPlay)
    {
        this$0 = radio;
        val$itemToPlay = itemToPlay;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.makeCurrentTitleButtonsDisabled();
        this.this$0.updatePlayButtonResource();
        this.this$0.infoTitle = this.val$itemToPlay.title;
        this.this$0.infoArtist = "";
        this.this$0.infoTrackTitle = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$itemToPlay.description;
        this.this$0.prepareInformationAndButtonsForOperatingMode();
        this.this$0.infoReady = true;
        this.this$0.showDialog(2);
    }
}
