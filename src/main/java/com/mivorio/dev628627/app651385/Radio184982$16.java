package com.mivorio.dev628627.app651385;

final class Radio184982$16
        implements MetadataCallback {

    Radio184982$16(Radio184982 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    /**
     * Replaces dialog 3 with dialog 2. The fields are filled before binding and showing, so the
     * dialog shows this item's values.
     */
    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearRefreshState();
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
        outer.bindTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoViews();
        outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final Radio184982 outer;
    final AudioItem item;
}
