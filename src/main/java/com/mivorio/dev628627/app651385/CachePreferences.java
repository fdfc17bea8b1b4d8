package com.mivorio.dev628627.app651385;

import android.os.Environment;

/**
 * The audio cache's settings. The app has no setting screen for the cache, so downloads are
 * always kept while their files exist, and queued downloads always resume.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    /** External storage, which holds the cache directory, is mounted and writable. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True: an item keeps its downloaded flag while its file exists. */
    public static boolean isKeepCache() {
        return true;
    }

    /** True: items left QUEUED are downloaded again. */
    public static boolean isAutoDownload() {
        return true;
    }
}
