/*
 * Runnable that shows track info from the item alone: title and description are copied, artist,
 * album, year and shoutcast text become empty, then the views update, dialog 2 opens and an
 * analytics event is logged.
 */
package com.mivorio.dev628627.app651385;

final class Radio184977ErrorInfoRunnable implements Runnable
{
	final Radio184977 activity;
	final AudioItem item;
	Radio184977ErrorInfoRunnable(Radio184977 act, AudioItem source)
	{
		activity = act;
		item = source;
	}
	@Override public final void run()
	{
		activity.removeDialog(3);
		activity.hideRefreshProgress();
		activity.refreshTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
