/*
 * Listener that sends a resolved track to the owner's track info display, and keeps the error HTML
 * on the owner for error codes -1 and -3.
 */
package com.mivorio.dev628627.app651385;

final class Radio184986TrackLoadListener implements MediaCallback.LoadListener
{
	final Radio184986 owner;

	final AudioItem item;

	Radio184986TrackLoadListener(final Radio184986 activity, final AudioItem info)
    {
		super();
		owner = activity;
		item = info;
	}

	@Override
	public final void onLoaded(final ResolvedTrack track)
	{
		Radio184986.showTrackInfo(owner, item, track);
	}

	@Override
	public final void onError(final String html, final int what)
	{
		switch(what)
		{
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;

			// Any other error code is ignored.
			default:
				break;
		}
	}
}
