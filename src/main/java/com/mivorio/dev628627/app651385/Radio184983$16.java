package com.mivorio.dev628627.app651385;

final class Radio184983$16 implements MetadataCallback {
    final Radio184983 outer;
    final AudioItem item;

    Radio184983$16(Radio184983 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        // Dialog 3 is removed first, and every track field is set before showDialog(2).
        outer.removeDialog(3);
        Radio184983.access$4900(outer);
        outer.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared; this path never fills it.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio184983.access$4700(outer);
        outer.showingTrackInfo = true;
        Radio184983.access$5100(outer);
        outer.showDialog(2);
        Analytics.sendEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
