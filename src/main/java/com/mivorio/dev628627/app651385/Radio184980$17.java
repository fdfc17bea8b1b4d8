/*
 * Shows the track-info dialog with only the item's title and description, clearing artist, album,
 * year and shoutcast; the analytics label marks this as the AssetFileDescriptor error path.
 */
package com.mivorio.dev628627.app651385;

final class Radio184980$17 implements Runnable {
	final Radio184980 radio;
	final AudioItem item;
	Radio184980$17(Radio184980 radio,AudioItem item) {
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
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
