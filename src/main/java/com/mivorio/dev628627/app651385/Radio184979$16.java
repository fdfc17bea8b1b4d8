/*
 * Callback that fills the Radio184979 track-info fields for one AudioItem from a metadata lookup
 * and then shows the dialog. Both success and error go through onResult; the error path passes
 * null, so artist, album and year become empty while the item's title and description are still
 * shown.
 */
package com.mivorio.dev628627.app651385;

final class Radio184979$16
    implements TrackInfoListener<TrackInfo>
{

    @Override
    public final void onResult(TrackInfo metadata)
    {
        // Fields are all set before showDialog so the dialog shows this item only.
        this$0.removeDialog(3);
        // Clears the task and pending-track references, since the lookup has finished.
        this$0.trackInfoTask = null;
        this$0.pendingTrack = null;
        this$0.trackInfoTitle = item.title;
        if(metadata != null)
        {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    // Tags that cannot be read leave the title and description.
    @Override
    public final void onError(String url, int errorCode)
    {
        onResult(null);
    }

    Radio184979$16(Radio184979 activity, AudioItem source)
    {
        this$0 = activity;
        item = source;
    }

    final AudioItem item;
    final Radio184979 this$0;

}
