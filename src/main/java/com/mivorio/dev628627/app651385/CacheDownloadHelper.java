package com.mivorio.dev628627.app651385;

/**
 * The cache of downloaded audio: one entry per URI, with its file name in the cache directory,
 * its downloaded flag, its state and its stored playback position. Setters create the entry of
 * an unknown URI; getters return neutral values for it.
 */
public interface CacheDownloadHelper {

    interface CacheListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    void setProgressAndStatus(String uri, int progress, CacheItem.CacheState state);

    void setStatus(String uri, CacheItem.CacheState state);

    void setFileName(String uri, String fileName);

    void setDownloaded(String uri, boolean downloaded);

    boolean contains(String uri);

    boolean isDownloaded(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    String createFileName(String uri);
}
