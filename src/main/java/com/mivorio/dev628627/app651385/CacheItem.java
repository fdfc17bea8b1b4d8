package com.mivorio.dev628627.app651385;

/**
 * One entry of the audio cache. READY means known and not downloaded; PLAYING, STREAMING,
 * PAUSED and STOPPED mark the item's playback.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String uri = "";
    /** Bare name of the file inside the cache directory, "" while none is assigned. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** The file is complete on disk. */
    public boolean downloaded;
    /** Stored playback position (resume point). */
    public int progress;

    /** A new neutral item: not downloaded, state NONE, progress 0, no name. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.uri = uri;
        item.fileName = fileName;
        item.state = state;
        item.downloaded = downloaded;
        item.progress = progress;
        return item;
    }
}
