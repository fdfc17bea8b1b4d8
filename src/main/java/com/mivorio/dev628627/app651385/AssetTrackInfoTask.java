package com.mivorio.dev628627.app651385;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a file among the app's assets (opened with {@code getAssets().openFd}); closes the descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    public AssetTrackInfoTask(TrackInfoListener<TrackInfo> listener) {
        super(listener);
    }

    @Override
    protected TrackInfo load(AssetFileDescriptor asset) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackInfo(retriever);
        } finally {
            retriever.release();
            asset.close();
        }
    }
}
