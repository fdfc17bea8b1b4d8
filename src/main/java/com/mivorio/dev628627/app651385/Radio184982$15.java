/*
 * Callback for a Shoutcast track-info lookup on one Radio184982 item. A result is shown through
 * showTrackInfo, and an error shows the item with empty Shoutcast info instead.
 */
package com.mivorio.dev628627.app651385;

final class Radio184982$15
        implements TrackInfoListener<ShoutcastInfo> {

    Radio184982$15(Radio184982 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        outer.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String badTrackInfo, int errorId) {
        // Only error ids -3 and -1 keep the failing text in lastBadTrackInfo.
        switch (errorId) {
            case -3:
            case -1:
                outer.lastBadTrackInfo = badTrackInfo;
                break;
        }
        // The progress dialog gives way to the item's own fields.
        outer.showTrackInfo(item, ShoutcastInfo.empty());
    }

    final Radio184982 outer;
    final AudioItem item;
}
