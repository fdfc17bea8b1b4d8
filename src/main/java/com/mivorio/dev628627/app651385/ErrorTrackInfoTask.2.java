/*
 * Runnable that shows the track-info dialog for an AudioItem using only the item's own title and
 * description. It removes dialog 3, blanks the artist, album, year and shoutcast fields, sets
 * showingTrackInfo, shows dialog 2 and logs an analytics event marking this error path.
 */
package com.mivorio.dev628627.app651385;

final class Radio184984ErrorTrackInfoTask
        implements Runnable {
    final Radio184984 radio;
    final AudioItem item;

    Radio184984ErrorTrackInfoTask(Radio184984 paramRadio184984, AudioItem paramAudioItem)
    {
        this.radio = paramRadio184984;
        this.item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio184984.access$4900(this.radio);
        Radio184984.access$5100(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // These fields are set to empty strings, not left alone, so values from a previously shown
        // track cannot appear in this dialog.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio184984.access$4700(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
