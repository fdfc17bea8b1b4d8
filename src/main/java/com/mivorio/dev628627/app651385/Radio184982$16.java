package com.mivorio.dev628627.app651385;

final class Radio184982$16
        implements TrackInfoListener<TrackInfo> {

    Radio184982$16(Radio184982 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    /**
     * Replaces dialog 3 with dialog 2. The fields are filled before showing, so the dialog shows
     * this item's values.
     */
    @Override
    public final void onResult(TrackInfo trackInfo) {
        outer.removeDialog(3);
        // The lookup is over: nothing is left for onSaveInstanceState to restart.
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        // With no metadata, artist, album and year are blanked so values from a previous track do
        // not linger.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // This path carries no stream info.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    /** Tags that cannot be read leave the item's own title and description. */
    @Override
    public final void onError(String url, int errorCode) {
        onResult(null);
    }

    final Radio184982 outer;
    final AudioItem item;
}
