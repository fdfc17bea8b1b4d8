/*
 * Callback that fills the radio's track-info fields from loaded metadata, using empty strings when
 * there is none, then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev628627.app651385;

final class Radio184974$16 implements MetadataCallback {
  final Radio184974 radio;
  final AudioItem val$audioItem;

  Radio184974$16(Radio184974 paramRadio, AudioItem paramAudioItem) {
    this.radio = paramRadio;
    this.val$audioItem = paramAudioItem;
  }

  public final void onMetadataLoaded(TrackInfo paramTrackInfo) {
    // Dialog 3 is removed and pending lookups are cancelled before the fields are set, so a late
    // result cannot overwrite them.
    radio.removeDialog(3);
    radio.cancelGetTrackInfo();
    radio.trackInfoTitle = this.val$audioItem.title;
    if (paramTrackInfo != null) {
      radio.trackInfoArtist = paramTrackInfo.artist;
      radio.trackInfoAlbum = paramTrackInfo.album;
      radio.trackInfoYear = paramTrackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    // Shoutcast info is always cleared here, since this path has only file metadata.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = this.val$audioItem.description;
    radio.removeTasks();
    radio.showingTrackInfo = true;
    radio.refreshWidgetTrackInfo();
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
