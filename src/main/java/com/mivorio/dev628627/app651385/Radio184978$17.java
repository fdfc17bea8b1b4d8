/*
 * Opens the track-info dialog for one item using only its title and description, blanking the
 * other fields; the analytics label marks this as the AssetFileDescriptor error path.
 */
package com.mivorio.dev628627.app651385;

final class Radio184978$17
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.hideProgressIndicator();
        owner.refreshList();
        // Here the list is refreshed before the fields are set.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateControls();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio184978 owner;
    final AudioItem item;

    Radio184978$17(Radio184978 radio184978, AudioItem audioitem)
    {
        owner = radio184978;
        item = audioitem;
    }
}
