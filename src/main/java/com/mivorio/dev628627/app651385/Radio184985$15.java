package com.mivorio.dev628627.app651385;

// Listener for the result of resolving a track's stream info:
final class TrackResolveListener implements TrackInfoResolver.PlaylistListener {
    final Radio184985 owner;
    final AudioItem track;

    TrackResolveListener(Radio184985 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    /**
     * The parameter shadows the field: this.track is the AudioItem, and track is the resolved
     * info.
     */
    @Override
    public final void onResolved(ShoutcastInfo track) {
        Radio184985.showTrackInfo(owner, this.track, track);
    }

    @Override
    public final void onError(String error, int errorType) {
        // Only these error types keep the error message:
        switch (errorType) {
            // Only these two error types keep the message. Every other error is dropped.
            case -3:
            case -1:
                owner.streamErrorMessage = error;
                break;

            default:
                break;
        }
    }

}
