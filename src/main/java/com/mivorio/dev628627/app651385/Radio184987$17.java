/*
 * Fallback when no metadata could be read: it shows the track-info dialog with only the audio
 * item's title and description, blanks the other fields, and logs the event with an error label.
 */
package com.mivorio.dev628627.app651385;

final class Radio184987$17 implements Runnable {
	final Radio184987 this$0;
	final AudioItem val$a;

	Radio184987$17(Radio184987 radio184987, AudioItem audioItem) {
		this$0 = radio184987;
		val$a = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.hideRefreshProgress();
		// Here prepareTrackInfo runs before the fields are filled, whereas the metadata path calls
		// it after refreshing the views.
		this$0.prepareTrackInfo();
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
