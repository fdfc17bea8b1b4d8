package com.mivorio.dev628627.app651385;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its url: an http(s) address, a {@code file://} url or a plain path.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {

    public RemoteInfoTask(TrackInfoListener<TrackInfo> listener) {
        super(listener);
    }

    @Override
    protected TrackInfo load(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url.startsWith("file://") ? url.substring("file://".length()) : url);
            }
            return new TrackInfo(retriever);
        } finally {
            retriever.release();
        }
    }
}
