/*
 * Listener for a track-info lookup: a resolved stream shows its info for the captured item, and
 * errors -3 and -1 store the returned HTML on the radio.
 */
package com.mivorio.dev628627.app651385;

final class Radio184980$15 implements RemoteTrackInfoTask.PlaylistListener {
	final Radio184980 radio;
	final AudioItem item;
	Radio184980$15(Radio184980 radio,AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onStreamResolved(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onStreamError(String html, int error) {
		switch (error) {
		case -3:
		case -1:
			radio.lastBadTrackInfoHtml = html;
			break;
		}
	}
}
