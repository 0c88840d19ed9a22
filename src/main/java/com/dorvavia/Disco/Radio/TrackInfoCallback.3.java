package com.dorvavia.Disco.Radio;

final class TrackInfoCallback implements TrackDetailsListener
{
    final AudioItem item;
    final Radio76643 owner;
    
    TrackInfoCallback(Radio76643 musicZoneRadio, AudioItem audioItem)
    {
        this.owner = musicZoneRadio;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackDetails(TrackDetails trackInfo)
    {
        owner.removeDialog(3);
        owner.bindToTextView();
        
        owner.trackInfoTitle = item.title;
        
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        // The fields above must be set before formatting, and the dialog is shown last.
        owner.formatTrackInfo();
        
        owner.showingTrackInfo = true;
        
        owner.unbindFromTextView();
        owner.showDialog(2); 
    }
}
