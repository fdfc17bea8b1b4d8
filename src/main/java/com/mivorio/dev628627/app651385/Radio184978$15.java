/*
 * Receives the outcome of a remote track-info lookup for one audio item and, when it resolves,
 * passes the result to the owner together with that item.
 */
package com.mivorio.dev628627.app651385;

final class Radio184978$15
    implements RemoteTrackInfoTask.PlaylistListener
{

    @Override
    public final void onResolved(ShoutcastInfo shoutcastinfo)
    {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Remember the response text for these error codes
        switch (i)
        {
            case -3:
            case -1:
                owner.lastBadHtml = s;
                break;
            // Every other error code is ignored, leaving lastBadHtml as it was.
            default:
                break;
        }
    }

    final Radio184978 owner;
    final AudioItem item;

    Radio184978$15(Radio184978 radio184978, AudioItem audioitem)
    {
        owner = radio184978;
        item = audioitem;
    }
}
