/*
 * Receives the outcome of a remote track-info lookup: a load passes the item and its ShoutcastInfo
 * to the activity's showTrackInfo.
 */
package com.mivorio.dev628627.app651385;

final class Radio184977LoadListener implements RemoteTrackInfoTask.PlaylistListener
{
	final Radio184977 activity;
	final AudioItem item;
	Radio184977LoadListener(Radio184977 act, AudioItem source)
	{
		activity = act;
		item = source;
	}
	@Override public final void onLoaded(ShoutcastInfo shoutcastInfo)
	{
		activity.showTrackInfo(item, shoutcastInfo);
	}
	@Override public final void onError(String incorrectPart, int errorCode)
	{
		// Only codes -3 and -1 store the failing part in lastBadHtml; any other code is ignored
		// and the field keeps its earlier value.
		switch (errorCode)
		{
			case -3: // fall through
			case -1:
				activity.lastBadHtml = incorrectPart;
				break;
		}
	}
}
