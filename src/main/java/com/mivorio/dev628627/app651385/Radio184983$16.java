/*
 * Shows the result of a track-info lookup for one item. It removes dialog 3 and clears the pending
 * lookup state. It then fills the track-info fields of Radio184983 from the artist, album and
 * year, or blanks them when no info came back. Finally it shows dialog 2 and logs an analytics
 * event.
 */
package com.mivorio.dev628627.app651385;

final class Radio184983$16 implements TrackInfoListener<TrackInfo> {
    final Radio184983 outer;
    final AudioItem item;

    Radio184983$16(Radio184983 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        outer.removeDialog(3);
        // The lookup is over: nothing is left for onSaveInstanceState to restart.
        outer.loadTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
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
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    // Tags that cannot be read leave the item's own title and description.
    @Override
    public final void onError(String url, int errorCode) {
        // Failures reuse onResult with null, so the dialog still opens, with blank tags.
        onResult(null);
    }
}
