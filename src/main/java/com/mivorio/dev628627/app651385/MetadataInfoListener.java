package com.mivorio.dev628627.app651385;

final class MetadataInfoListener implements TrackInfoListener<TrackInfo> {
  final Radio184981 radio;
  final AudioItem item;

  MetadataInfoListener(Radio184981 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo info) {
    radio.removeDialog(3);
    // The fetch is over: nothing is left for onSaveInstanceState to restart.
    radio.trackInfoTask = null;
    radio.pendingItem = null;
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
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    // Fields are set before dialog 2 opens, so it shows this item.
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }

  // Tags that cannot be read leave the item's own title and description.
  @Override
  public final void onError(String url, int errorCode) {
    onResult(null);
  }
}
