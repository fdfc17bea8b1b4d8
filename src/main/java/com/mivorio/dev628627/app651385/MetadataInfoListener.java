package com.mivorio.dev628627.app651385;

final class MetadataInfoListener implements MetadataCallback {
  final Radio184981 radio;
  final AudioItem item;

  MetadataInfoListener(Radio184981 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackInfo info) {
    radio.removeDialog(3);
    radio.hideRefreshProgress();
    radio.trackInfoTitle = item.title;
    // With no metadata, artist, album and year are blanked so values from the previous track are
    // not shown.
    if (info != null) {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.refreshTrackInfoView();
    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();
    // Fields are set and the view refreshed before dialog 2 opens, so it shows this item.
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
