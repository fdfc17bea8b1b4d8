/*
 * Handles loaded media metadata by filling the radio's track-info fields and showing dialog 2,
 * using empty artist, album and year when the result is null.
 */
package com.mivorio.dev628627.app651385;

final class Radio184980$16 implements MetadataCallback {
	final Radio184980 radio;
	final AudioItem item;
	Radio184980$16(Radio184980 radio,AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		// All fields are set before prepareTrackInfoDialog and showDialog, so the dialog is built
		// from the new values.
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
