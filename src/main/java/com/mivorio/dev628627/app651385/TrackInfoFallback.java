/*
 * Runnable that closes dialog 3 and shows the track info dialog (id 2) using only the audio item's
 * title and description, then logs an analytics event.
 */
package com.mivorio.dev628627.app651385;

final class TrackInfoFallback implements Runnable
{
	final Radio184986 owner;

	final AudioItem item;

	TrackInfoFallback(final Radio184986 activity, final AudioItem info)
    {
		super();
		owner = activity;
		item = info;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		Radio184986.resetTrackInfoViews(owner);
		Radio184986.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		// The fields with no source are set to empty strings, so no values from an earlier track
		// remain.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio184986.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;

		owner.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
