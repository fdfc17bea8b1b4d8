/*
 * Fills the activity's track-info fields once a metadata read for one item finishes, then opens
 * dialog 2 and logs an analytics event; onError reuses onResult with null, so both paths leave the
 * same activity state.
 */
package com.mivorio.dev628627.app651385;

final class Radio184977MetadataCallback implements com.mivorio.dev628627.app651385.TrackInfoListener<com.mivorio.dev628627.app651385.TrackInfo>
{
	final Radio184977 activity;
	final AudioItem item;
	Radio184977MetadataCallback(Radio184977 act, AudioItem source)
	{
		activity = act;
		item = source;
	}
	@Override public final void onResult(com.mivorio.dev628627.app651385.TrackInfo metadata)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrack = null;
		activity.trackInfoTitle = item.title;
		// A null result, which onError always passes, gives empty artist, album and year.
		if (metadata != null)
		{
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Scroll offset goes back to 0 for each new result.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
	// Tags that cannot be read leave the title and description.
	@Override public final void onError(String url, int errorCode)
	{
		onResult(null);
	}
}
