/*
 * Callback that fills the radio object's track info fields and then shows dialog 2 after removing
 * dialog 3. The item's own title and description are always used, while artist, album and year
 * come from the looked-up result.
 */
package com.dorvavia.Disco.Radio;

/*******************************************************************************************
 * Shows the track info dialog with the track info that was looked up.
 *******************************************************************************************/
final class Radio76630$16 implements TrackInfoCallback {
    @SuppressWarnings("UnusedDeclaration")
    private final AudioItem item;
    final Radio76630 radio;

    Radio76630$16(final Radio76630 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio76630.access$5200(radio);
        radio.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and year set to empty strings
        // so values from an earlier item are not shown.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio76630.access$5000(radio);
        radio.trackInfoLoaded = true;
        Radio76630.access$5400(radio);
        radio.showDialog(2);
    }
}
