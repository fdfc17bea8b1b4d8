/*
 * Fills the track-info fields of Radio184987 from received metadata and opens the track-info
 * dialog. It closes dialog 3 and the refresh progress and takes the title and description from the
 * audio item. It uses the metadata's artist, album and year, or empty strings when the metadata is
 * null, then logs the event.
 */
package com.mivorio.dev628627.app651385;

final class Radio184987$16 implements MetadataCallback {
	final Radio184987 this$0;
	final AudioItem val$a;

	Radio184987$16(Radio184987 radio184987, AudioItem audioItem) {
		this$0 = radio184987;
		val$a = audioItem;
	}

	@Override
	public final void onMetadata(TrackInfo metaData) {
		this$0.removeDialog(3);
		this$0.hideRefreshProgress();
		this$0.trackInfoTitle = val$a.title;
		if (metaData != null) {
			this$0.trackInfoArtist = metaData.artist;
			this$0.trackInfoAlbum = metaData.album;
			this$0.trackInfoYear = metaData.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfo();
		// Fields and views are updated before the dialog is shown, so it opens with this item's
		// data.
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
