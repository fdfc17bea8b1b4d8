/*
 * Metadata callback that closes dialog 3 and opens the track info dialog (id 2). It takes the
 * title and description from the audio item and the artist, album and year from the received
 * metadata, then logs an analytics event.
 */
package com.mivorio.dev628627.app651385;

final class TrackInfoMetadataCallback implements MetadataCallback
{
	final Radio184986 owner;

	final AudioItem item;

	TrackInfoMetadataCallback(final Radio184986 activity, final AudioItem info)
    {
		super();
		owner = activity;
		item = info;
	}

	@Override
	public final void onMetadata(final TrackInfo info)
	{
		owner.removeDialog(3);

		Radio184986.resetTrackInfoViews(owner);
		owner.trackInfoTitle = item.title;
		if(info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			// A null metadata result still opens the dialog, with artist, album and year left
			// empty.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio184986.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;

		Radio184986.prepareTrackInfoDialog(owner);
		owner.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
