/*
 * Runnable for a failed metadata read: shows the track-info dialog with just the item's title and
 * description, clearing artist, album, year and shoutcast fields.
 */
package com.mivorio.dev628627.app651385;

final class Radio184974$17 implements Runnable {
  final Radio184974 radio;
  final AudioItem val$audioItem;

  Radio184974$17(Radio184974 paramRadio, AudioItem paramAudioItem) {
    this.radio = paramRadio;
    this.val$audioItem = paramAudioItem;
  }

  /**
   * Unlike the metadata callback, the widget is refreshed before the fields are cleared.
   */
  public final void run() {
    radio.removeDialog(3);
    radio.cancelGetTrackInfo();
    radio.refreshWidgetTrackInfo();
    radio.trackInfoTitle = this.val$audioItem.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = this.val$audioItem.description;
    radio.removeTasks();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
