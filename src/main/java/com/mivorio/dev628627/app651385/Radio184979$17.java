/*
 * Runnable that, for one AudioItem, hides the refresh progress and updates the play/pause buttons.
 * It then shows the track-info dialog with only the item's title and description, every other
 * field blank, and logs an analytics event for this error path.
 */
package com.mivorio.dev628627.app651385;

final class Radio184979$17
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.hideRefreshProgress();
        this$0.updatePlayPauseButtons();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoDisplay();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Radio184979$17(Radio184979 radio, AudioItem audioitem)
    {
        this$0 = radio;
        item = audioitem;
    }

    final AudioItem item;
    final Radio184979 this$0;

}
