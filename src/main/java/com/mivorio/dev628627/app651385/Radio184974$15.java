/*
 * Listener for a remote track-info lookup that shows the resolved track on the radio screen and
 * records the failing URL for error types -1 and -3.
 */
package com.mivorio.dev628627.app651385;

final class Radio184974$15 implements RemoteTrackInfoTask.PlaylistListener {
  final Radio184974 radio;
  final AudioItem val$audioItem;

  Radio184974$15(Radio184974 paramRadio, AudioItem paramAudioItem) {
    this.radio = paramRadio;
    this.val$audioItem = paramAudioItem;
  }

  public final void onTrackResolved(ShoutcastInfo song) {
    radio.showTrackInfo(val$audioItem, song);
  }

  public final void onLoadError(String paramString, int error_type) {
    switch (error_type) {
    // Only these two error types save the URL in lastBadTrackInfoUrl; any other error leaves it
    // unchanged.
    case -1:
    case -3:
      radio.lastBadTrackInfoUrl = paramString;
      break;
    default:
      break;
    }
  }
}
