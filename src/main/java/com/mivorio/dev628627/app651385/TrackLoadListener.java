/*
 * Listener handed to RemoteTrackInfoTask for one AudioItem. It passes received Shoutcast info,
 * together with the item, on to the radio, and for response codes -1 and -3 stores the response
 * string in the radio's lastBadHtml.
 */
package com.mivorio.dev628627.app651385;

final class TrackLoadListener
        implements RemoteTrackInfoTask.PlaylistListener {
    final Radio184984 radio;
    final AudioItem item;

    TrackLoadListener(Radio184984 paramRadio184984, AudioItem paramAudioItem)
    {
        this.radio = paramRadio184984;
        this.item = paramAudioItem;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo paramShoutcastInfo)
    {
        Radio184984.access$2800(this.radio, this.item, paramShoutcastInfo);
    }

    @Override
    public final void onResponse(String paramString, int paramInt)
    {
        // Only codes -1 and -3 keep the response string; all other codes are ignored, and
        // lastBadHtml keeps its previous value.
        switch (paramInt) {
            case -1:
            case -3:
                radio.lastBadHtml = paramString;
                break;
            default:
        }
    }
}
