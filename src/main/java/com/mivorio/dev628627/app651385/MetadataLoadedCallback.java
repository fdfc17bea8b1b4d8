/*
 * Callback that fills the radio's track-info fields once metadata for an AudioItem arrives, then
 * swaps dialog 3 for dialog 2 and logs an analytics event. Title and description always come from
 * the item; artist, album and year come from the TrackInfo when one is given.
 */
package com.mivorio.dev628627.app651385;

final class MetadataLoadedCallback
        implements MetadataCallback {
    final Radio184984 radio;
    final AudioItem item;

    MetadataLoadedCallback(Radio184984 paramRadio184984, AudioItem paramAudioItem)
    {
        this.radio = paramRadio184984;
        this.item = paramAudioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo paramTrackInfo) { this.radio.removeDialog(3);
        Radio184984.access$4900(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null TrackInfo still leads to the dialog being shown, with artist, album and year
        // blanked so an earlier track's values are overwritten.
        if (paramTrackInfo != null) {
            this.radio.trackInfoArtist = paramTrackInfo.artist;
            this.radio.trackInfoAlbum = paramTrackInfo.album;
            this.radio.trackInfoYear = paramTrackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio184984.access$4700(this.radio);
        this.radio.showingTrackInfo = true;
        Radio184984.access$5100(this.radio);
        this.radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
