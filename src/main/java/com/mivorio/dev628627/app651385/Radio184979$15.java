/*
 * Listener that forwards remote track info for one AudioItem to showTrackInfo on Radio184979; on
 * error code -3 or -1 it stores the returned HTML in lastBadHtml, and it ignores other codes.
 */
package com.mivorio.dev628627.app651385;

final class Radio184979$15
    implements RemoteTrackInfoTask.PlaylistListener
{

    @Override
    public final void onTrackInfo(ShoutcastInfo sinfo)
    {
        this$0.showTrackInfo(item, sinfo);
    }

    @Override
    public final void onError(String html, int errorId)
    {
        switch(errorId)
        {
        case -3: 
        case -1: 
            this$0.lastBadHtml = html;
            break;
        default:
            break;
        }
    }

    Radio184979$15(Radio184979 radio, AudioItem audioitem)
    {
        this$0 = radio;
        item = audioitem;
    }

    final AudioItem item;
    final Radio184979 this$0;

}
