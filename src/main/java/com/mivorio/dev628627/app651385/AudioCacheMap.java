/*
 * Keeps the download state of each audio URI (file name, state, downloaded flag, progress) in a
 * HashMap guarded by the object's own lock. Getters read under the lock, and setters create the
 * entry on demand through entry(), except in EMPTY. The map is saved in two formats: a versioned
 * stream format for the cache file and a parcel for intents. Both are written from a snapshot
 * taken under the lock. Status changes reach the listener only after the lock is released.
 */
package com.mivorio.dev628627.app651385;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache as a map from URI to CacheItem. It is synchronized: the screens' tasks use it
 * from worker threads, the service's receivers from the main thread. The listener is not
 * parcelled or saved.
 */
public class AudioCacheMap implements CacheDownloadHelper, Parcelable {

    /** The empty sentinel: its setters change nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * readFrom rejects any other value with an IOException, so this must change whenever the field
     * layout in writeTo and readFrom changes.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Keyed by CacheItem.uri; no code here ever removes an entry.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Neither parcelled nor written to the file, so a map built by readFrom or CREATOR has no
     * listener until setListener is called.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        // Callers get item.copy() rather than the stored entry, and CacheItem.empty() instead of
        // null for an unknown URI.
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** The app's own folder on external storage; it needs no storage permission. */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev628627.app651385/files/audio").getAbsolutePath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        // A URI seen for the first time gains an entry here, even when only its progress is set.
        CacheItem item = entry(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState state) {
        // Each call takes the lock on its own, so another thread may see the new progress before
        // the new state.
        setProgress(uri, progress);
        setStatus(uri, state);
    }

    /** The listener hears only real changes of state. */
    @Override
    public void setStatus(String uri, CacheItem.CacheState state) {
        // The listener is read under the lock but called after it is released, so the callback
        // never runs while holding the map's lock. Setting the same state twice notifies only
        // once, and a null state is ignored.
        CacheListener notify = null;
        synchronized (this) {
            CacheItem item = state != null ? entry(uri) : null;
            if (item != null && item.state != state) {
                item.state = state;
                notify = listener;
            }
        }
        if (notify != null) {
            notify.onStatusChanged(uri, state);
        }
    }

    @Override
    public synchronized void setFileName(String uri, String fileName) {
        CacheItem item = entry(uri);
        if (item != null) {
            // Null is stored as "", which keeps the length check in getFilePath and writeUTF in
            // writeTo working.
            item.fileName = fileName != null ? fileName : "";
        }
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = entry(uri);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** "" while the URI has no file name. */
    @Override
    public String getFilePath(String uri) {
        String fileName = getFileName(uri);
        // A stored name such as audio_1f.mp3 yields getCacheDirectory() + "/audio_1f.mp3".
        return fileName.length() > 0 ? getCacheDirectory() + "/" + fileName : "";
    }

    @Override
    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /**
     * A name no other entry holds and no file in the cache directory has, keeping the URL's
     * extension. The downloader does not overwrite, so a name already on disk would pass a
     * leftover file off as the download.
     */
    @Override
    public synchronized String createFileName(String uri) {
        // A URI ending in song.mp3 gives ".mp3". A URI without an extension gives "", and a null
        // URI gives base "audio_0".
        String extension = uri != null ? MimeTypeMap.getFileExtensionFromUrl(uri) : "";
        extension = extension.length() > 0 ? "." + extension : "";
        String base = "audio_" + Integer.toHexString(uri != null ? uri.hashCode() : 0);
        File directory = new File(getCacheDirectory());
        // Tries base + extension, then base_1, base_2 and so on, each with the extension, until a
        // name is free both on disk and in the map. The name is not reserved until setFileName
        // stores it.
        for (int n = 0; ; n++) {
            String name = base + (n > 0 ? "_" + n : "") + extension;
            if (!new File(directory, name).exists() && !isNameTaken(name)) {
                return name;
            }
        }
    }

    private boolean isNameTaken(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /** The entry of the URI, created when missing; null for a null URI and in EMPTY. */
    private CacheItem entry(String uri) {
        // Returning null here turns every setter on the shared EMPTY sentinel into a no-op. Each
        // caller already holds the lock.
        if (uri == null || this == EMPTY) {
            return null;
        }
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Copies are taken under the lock, so writeTo and writeToParcel can write out the entries
     * without holding it.
     */
    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> list = new ArrayList<>();
        for (CacheItem item : items.values()) {
            list.add(item.copy());
        }
        return list;
    }

    private synchronized void put(CacheItem item) {
        items.put(item.uri, item);
    }

    private static CacheItem.CacheState stateNamed(String name) {
        // A null or unknown state name loads as NONE instead of failing the whole file.
        try {
            return CacheItem.CacheState.valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return CacheItem.CacheState.NONE;
        }
    }

    /** Writes the cache file's content: version, count, then each entry. */
    void writeTo(DataOutputStream out) throws IOException {
        List<CacheItem> list = snapshot();
        // Stream layout: int version, int count, then for each entry uri, fileName and state name
        // as UTF, the downloaded boolean, and int progress.
        out.writeInt(FILE_VERSION);
        out.writeInt(list.size());
        for (CacheItem item : list) {
            out.writeUTF(item.uri);
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less yields an empty map. A truncated file ends in an EOFException,
        // which is an IOException.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            item.uri = in.readUTF();
            item.fileName = in.readUTF();
            item.state = stateNamed(in.readUTF());
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            // A URI listed twice keeps its last entry, because put replaces the earlier one.
            map.put(item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        List<CacheItem> list = snapshot();
        // The same fields in the same order as the file but without a version; downloaded is
        // written as 1 or 0. CREATOR must read them back in exactly this order.
        dest.writeInt(list.size());
        for (CacheItem item : list) {
            dest.writeString(item.uri);
            dest.writeString(item.fileName);
            dest.writeString(item.state.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                item.uri = in.readString();
                item.fileName = in.readString();
                item.state = stateNamed(in.readString());
                // Any nonzero value counts as downloaded, matching the 1 written by writeToParcel.
                item.downloaded = in.readInt() != 0;
                item.progress = in.readInt();
                map.put(item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
