/*
 * When a track's metadata arrives, removes dialog 3, resets the owner's track info, and fills it
 * with the track's title and location plus artist, album and genre from the metadata, using blanks
 * when the metadata is null. It then marks the info as shown, makes it visible, shows dialog 2 and
 * logs an analytics event.
 */
package com.mivorio.dev628627.app651385;

// Shows the track info once the track's metadata has been read:
final class TrackInfoCallback implements MetadataCallback {
    final Radio184985 owner;
    final AudioItem track;
    TrackInfoCallback(Radio184985 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio184985.resetTrackInfo(owner);
        owner.trackInfoTitle = track.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoGenre = trackInfo.genre;
        }
        else {
            // No metadata - show blank:
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        // The metadata supplies no comment, so the comment is always blank here.
        owner.trackInfoComment = "";
        owner.trackInfoLocation = track.location;
        Radio184985.populateTrackInfo(owner);

        owner.trackInfoShown = true;
        Radio184985.setTrackInfoVisible(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
