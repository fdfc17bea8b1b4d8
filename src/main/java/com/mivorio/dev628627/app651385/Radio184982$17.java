/*
 * Fallback that replaces dialog 3 with dialog 2 showing only the item's title and description,
 * with the artist, album, year and Shoutcast fields cleared, and logs the event.
 */
package com.mivorio.dev628627.app651385;

final class Radio184982$17
        implements Runnable {

    Radio184982$17(Radio184982 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    public final void run() {
        outer.removeDialog(3);
        outer.clearRefreshState();
        outer.refreshTrackInfoViews();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Binding comes after every field is set, and showDialog comes last, so the views hold
        // this item's values.
        outer.bindTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio184982 outer;
    final AudioItem item;
}
