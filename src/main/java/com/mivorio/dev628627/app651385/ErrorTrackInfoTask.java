/*
 * Fills Radio184981's track-info fields with only the item's title and description, blanking
 * artist, album, year and Shoutcast text, then swaps dialog 3 for dialog 2 and logs an
 * AssetFileDescriptor error event.
 */
package com.mivorio.dev628627.app651385;

final class ErrorTrackInfoTask implements Runnable {
  final Radio184981 radio;
  final AudioItem item;

  ErrorTrackInfoTask(Radio184981 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.hideRefreshProgress();
    radio.prepareTrackInfoDialog();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // The view is refreshed before showDialog(2) so the dialog opens on these new fields.
    radio.refreshTrackInfoView();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
