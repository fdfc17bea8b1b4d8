/*
 * Callback for a remote track-info lookup on one item of Radio184983. Received Shoutcast info is
 * passed with the item to Radio184983.access$2800. Status codes -3 and -1 store the HTML snippet
 * in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev628627.app651385;

final class Radio184983$15 implements RemoteTrackInfoTask.PlaylistListener {
    final Radio184983 outer;
    final AudioItem item;

    Radio184983$15(Radio184983 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
        Radio184983.access$2800(outer, item, shoutcastInfo);
    }

    @Override
    public final void onStatus(String htmlSnippet, int zombieAction) {
        switch (zombieAction) {
            case -3:
            case -1:
                outer.lastBadHtml = htmlSnippet;
                break;
            default:
                break;
        }
    }
}
