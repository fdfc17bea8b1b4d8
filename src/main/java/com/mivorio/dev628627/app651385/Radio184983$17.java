/*
 * Shows the item's track info with only its title and description. It removes dialog 3, calls
 * access$4900, access$5100 and access$4700 on Radio184983, blanks the other fields, shows dialog 2
 * and sends an analytics error event.
 */
package com.mivorio.dev628627.app651385;

final class Radio184983$17 implements Runnable {
    final Radio184983 outer;
    final AudioItem item;

    Radio184983$17(Radio184983 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio184983.access$4900(outer);
        Radio184983.access$5100(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio184983.access$4700(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
