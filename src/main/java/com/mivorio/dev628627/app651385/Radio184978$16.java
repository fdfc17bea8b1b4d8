/*
 * Fills the owner's track-info fields for one audio item from the metadata result, then replaces
 * dialog 3 and the progress indicator with dialog 2 and logs the event.
 */
package com.mivorio.dev628627.app651385;

final class Radio184978$16
    implements MetadataCallback
{

    @Override
    public final void onMetadata(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.hideProgressIndicator();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on both paths.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateControls();
        owner.showingTrackInfo = true;
        owner.refreshList();
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final Radio184978 owner;
    final AudioItem item;

    Radio184978$16(Radio184978 radio184978, AudioItem audioitem)
    {
        owner = radio184978;
        item = audioitem;
    }
}
