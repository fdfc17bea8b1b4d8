/*
 * Passes a resolved Shoutcast track with the stored item to Radio184981.showTrackInfo.
 */
package com.mivorio.dev628627.app651385;

final class ShoutcastInfoListener implements RemoteTrackInfoTask.PlaylistListener {
  final Radio184981 radio;
  final AudioItem item;

  ShoutcastInfoListener(Radio184981 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackResolved(ShoutcastInfo track) {
    radio.showTrackInfo(item, track);
  }

  @Override
  public final void onError(String html, int error) {
    // Only codes -3 and -1 keep the returned HTML in lastBadHtml; every other code is ignored.
    switch (error) {
    case -3:
    case -1:
      radio.lastBadHtml = html;
    }
  }
}
