/*
 * Listener tied to one Radio184987 and audio item: a resolved track is shown as track info for
 * that item, the error text for codes -3 and -1 is kept in lastBadHtml, and other errors are
 * ignored.
 */
package com.mivorio.dev628627.app651385;

final class Radio184987$15 implements RemoteTrackInfoTask.PlaylistListener {
	final Radio184987 this$0;
	final AudioItem val$a;

	Radio184987$15(Radio184987 radio184987, AudioItem audioItem) {
		this$0 = radio184987;
		val$a = audioItem;
	}

	@Override
	public final void onResolved(ResolvedTrack resolvedTrack) {
		this$0.showTrackInfo(val$a, resolvedTrack);
	}

	@Override
	public final void onError(String text, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1: {
				this$0.lastBadHtml = text;
				break;
			}
			default:
				break;
		}
	}
}
