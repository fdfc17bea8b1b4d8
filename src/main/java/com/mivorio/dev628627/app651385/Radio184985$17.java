/*
 * Shows the track's title and location with blank artist, album, genre and comment when metadata
 * could not be read. It removes dialog 3, resets the owner's track info, marks it visible, fills
 * the fields, shows dialog 2 and logs an analytics event naming the failure.
 */
package com.mivorio.dev628627.app651385;

// Shows the track info without metadata when the metadata couldn't be read:
final class TrackInfoFallbackRunnable implements Runnable {
    final Radio184985 owner;
    final AudioItem track;
    TrackInfoFallbackRunnable(Radio184985 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio184985.resetTrackInfo(owner);
        Radio184985.setTrackInfoVisible(owner);
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoComment = "";
        owner.trackInfoLocation = track.location;
        Radio184985.populateTrackInfo(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
