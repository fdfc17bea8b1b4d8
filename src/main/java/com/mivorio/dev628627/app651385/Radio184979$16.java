package com.mivorio.dev628627.app651385;

final class Radio184979$16
    implements MetadataCallback
{

    @Override
    public final void onMetadata(TrackInfo ai)
    {
        // Fields are all set before refreshTrackInfoDisplay so the display shows this item only.
        this$0.removeDialog(3);
        this$0.hideRefreshProgress();
        this$0.trackInfoTitle = item.title;
        if(ai != null)
        {
            this$0.trackInfoArtist = ai.artist;
            this$0.trackInfoAlbum = ai.album;
            this$0.trackInfoYear = ai.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoDisplay();
        // Set before updatePlayPauseButtons so the buttons are updated with the new value.
        this$0.showingTrackInfo = true;
        this$0.updatePlayPauseButtons();
        this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio184979$16(Radio184979 radio, AudioItem audioitem)
    {
        this$0 = radio;
        item = audioitem;
    }

    final AudioItem item;
    final Radio184979 this$0;

}
