package com.mivorio.dev628627.app651385;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of AudioItems with its metadata, current index, modes and playback state. One instance is
 * shared by reference between a screen, AudioService and the screen's playlist manager. The id
 * names the playlist: both ways of building it (from the screen's arrays, or expanded by its
 * manager) give the same id, the screen's folder string.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** Why the playlist moves on: the user asked (MANUAL) or the current track ended (COMPLETED). */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    /** The asset folder of ASSET items; empty or null for none. */
    public String folder;
    public String className;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;
    /** The play order while shuffling: a permutation of the indexes, made when first needed. */
    private List<Integer> shuffleOrder;
    private final Random random = new Random();

    private Playlist(List<AudioItem> items) {
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 when the list is empty or no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Takes a valid index or -1; other values are ignored. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** The index of the first item that is the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this url, or -1. */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. With RepeatMode.ONE_TRACK a COMPLETED track is
     * repeated; at the end of the order ALL_TRACKS starts over (reshuffled when shuffling), and
     * otherwise the index stays. Returns false when there is no next track to play.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        List<Integer> order = playOrder();
        int next = order.indexOf(currentIndex) + 1;
        if (next >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The new round would lead with the track just played: it goes last instead.
                shuffleOrder = null;
                order = playOrder();
                order.add(order.remove(0));
            }
            next = 0;
        }
        currentIndex = order.get(next);
        return true;
    }

    /** Moves to the previous track in play order; at the start ALL_TRACKS goes to the last one. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> order = playOrder();
        int previous = order.indexOf(currentIndex) - 1;
        if (currentIndex == -1) {
            previous = 0;
        } else if (previous < 0) {
            previous = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
        }
        currentIndex = order.get(previous);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == items.size()) {
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            shuffleOrder = null;
            return order;
        }
        // The current track leads the new order, so advance never repeats it at once.
        Collections.shuffle(order, random);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
        return order;
    }

    /** Describes the same playlist: same id. False for null. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same instance. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** Called before comparing with the service's list; nothing needs loading in this class. */
    public static void ensureLoaded() {
    }

    /**
     * True when the track arrays hold an entry of type "playlist" with a non-empty file, which the
     * playlist manager must expand. False when the arrays are missing.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        try {
            Resources res = context.getResources();
            String[] types = res.getStringArray(typesResId);
            String[] files = res.getStringArray(filesResId);
            for (int i = 0; i < types.length && i < files.length; i++) {
                if (AudioItem.StreamType.fromTypeName(types[i]) == AudioItem.StreamType.PLAYLIST
                        && !TextUtils.isEmpty(files[i])) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            // no arrays: nothing to expand
        }
        return false;
    }

    private static String at(String[] array, int index) {
        return array != null && index < array.length ? array[index] : "";
    }

    /**
     * Builds a Playlist. A screen uses new PlaylistBuilder(context), sets folder and the modes and
     * adds its arrays with withTracks. A manager uses new PlaylistBuilder(id, title) and addTracks,
     * which expands "playlist" entries over the network on the calling thread; cancel() may be
     * called from another thread, and build() then returns null.
     */
    public static class PlaylistBuilder {
        private enum State { PENDING, RUNNING, DONE }

        public String folder;
        public String className;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private static final int TIMEOUT_MS = 15000;
        private static final int MAX_PLAYLIST_BYTES = 256 * 1024;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private boolean failed;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        /** The id is also the folder, which is how the screen's builder names the same playlist. */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
            this.folder = id;
        }

        /** Adds the tracks of the four string arrays as they are, without expanding. */
        public PlaylistBuilder withTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), typeOf(at(types, i), files[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, replacing each "playlist" entry by the streams its .pls or
         * .m3u file lists. A playlist that cannot be read or lists nothing makes build() fail.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.StreamType type = typeOf(at(types, i), files[i]);
                    if (type != AudioItem.StreamType.PLAYLIST) {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                        continue;
                    }
                    try {
                        List<String[]> entries = parse(files[i], fetch(files[i]));
                        failed = entries.isEmpty();
                        for (String[] entry : entries) {
                            String entryTitle = TextUtils.isEmpty(entry[1]) ? at(titles, i) : entry[1];
                            items.add(new AudioItem(entry[0], entryTitle, at(descriptions, i), AudioItem.StreamType.STREAM));
                        }
                    } catch (IOException e) {
                        failed = true;
                    }
                }
            } finally {
                state = State.DONE;
            }
            return this;
        }

        /** The playlist, or null when adding tracks failed or was cancelled. */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id != null ? id : folder;
            playlist.title = title;
            playlist.folder = folder;
            playlist.className = className;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Stops a running expand at once: the open connection is closed. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /** An unknown type counts as a downloadable file for a remote address, else as an asset. */
        private static AudioItem.StreamType typeOf(String typeName, String file) {
            AudioItem.StreamType type = AudioItem.StreamType.fromTypeName(typeName);
            if (type == null) {
                type = file != null && file.contains("://") ? AudioItem.StreamType.FILE : AudioItem.StreamType.ASSET;
            }
            return type;
        }

        private String fetch(String address) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            connection = conn;
            try {
                // A cancel while connecting may find nothing to close yet, so it is checked after.
                if (!cancelled) {
                    conn.connect();
                }
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + address);
                }
                return readText(conn.getInputStream(), MAX_PLAYLIST_BYTES, this);
            } catch (RuntimeException e) {
                // A JVM's connection, closed by cancel() from another thread, may fail this way.
                if (cancelled) {
                    throw new IOException("cancelled", e);
                }
                throw e;
            } finally {
                connection = null;
                conn.disconnect();
            }
        }

        /**
         * Entries {url, title} of a .pls ("[playlist]" with FileN= and TitleN=) or an .m3u (one url a
         * line, #EXTINF:length,title before it). Relative urls are resolved against the playlist's.
         */
        static List<String[]> parse(String baseUrl, String text) throws IOException {
            List<String[]> entries = new ArrayList<>();
            String[] lines = text.split("\r?\n|\r");
            boolean pls = false;
            for (String line : lines) {
                if (!line.trim().isEmpty()) {
                    pls = line.trim().equalsIgnoreCase("[playlist]");
                    break;
                }
            }
            String m3uTitle = null;
            List<String> plsKeys = new ArrayList<>();
            for (String raw : lines) {
                String line = raw.trim();
                if (pls) {
                    int eq = line.indexOf('=');
                    String key = eq > 0 ? line.substring(0, eq).trim().toLowerCase() : "";
                    String value = eq > 0 ? line.substring(eq + 1).trim() : "";
                    if (key.startsWith("file") && !value.isEmpty()) {
                        entries.add(new String[]{new URL(new URL(baseUrl), value).toString(), null});
                        plsKeys.add(key.substring(4));
                    } else if (key.startsWith("title") && plsKeys.contains(key.substring(5))) {
                        entries.get(plsKeys.indexOf(key.substring(5)))[1] = value;
                    }
                } else if (line.toUpperCase().startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    m3uTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    entries.add(new String[]{new URL(new URL(baseUrl), line).toString(), m3uTitle});
                    m3uTitle = null;
                }
            }
            return entries;
        }
    }

    /** Reads at most maxBytes of UTF-8 text; stops with an IOException once the builder is cancelled. */
    private static String readText(InputStream in, int maxBytes, PlaylistBuilder builder) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                if (builder != null && builder.cancelled) {
                    throw new IOException("cancelled");
                }
                out.write(buffer, 0, n);
                if (out.size() > maxBytes) {
                    throw new IOException("playlist too large");
                }
            }
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Saves a playlist as JSON in the app's files, with its save time, and reads it back. A parse
     * failure or a cancel (state set to CANCELLED from another thread) does not throw: the state
     * tells, and getPlaylist returns null.
     */
    public static class PlaylistFile {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Save time in epoch ms, read by load. */
        public long lastModified;
        public volatile LoadState state = LoadState.PENDING;

        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file does not exist. */
        public void load(Context context, String filename) throws IOException {
            playlist = null;
            if (!begin()) {
                return;
            }
            String text;
            try (FileInputStream in = context.openFileInput(filename)) {
                text = readText(in, Integer.MAX_VALUE, null);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length() && state != LoadState.CANCELLED; i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("url"), t.optString("title"),
                            t.optString("description"), AudioItem.StreamType.valueOf(t.getString("type")));
                    item.artist = optString(t, "artist");
                    item.album = optString(t, "album");
                    item.year = optString(t, "year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = optString(json, "id");
                loaded.title = optString(json, "title");
                loaded.creator = optString(json, "creator");
                loaded.info = optString(json, "info");
                loaded.annotation = optString(json, "annotation");
                loaded.image = optString(json, "image");
                loaded.folder = optString(json, "folder");
                loaded.className = optString(json, "className");
                String expandMode = optString(json, "expandMode");
                loaded.expandMode = expandMode != null ? ExpandMode.valueOf(expandMode) : null;
                lastModified = json.getLong("lastModified");
                if (state != LoadState.CANCELLED) {
                    playlist = loaded;
                }
                finish(LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoadState.FAILED);
            }
        }

        /** The loaded playlist; null when nothing was loaded. */
        public Playlist getPlaylist(Context context) throws IOException {
            return state == LoadState.DONE ? playlist : null;
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            if (playlist == null || !begin()) {
                return;
            }
            try {
                JSONObject json = new JSONObject();
                lastModified = System.currentTimeMillis();
                json.put("lastModified", lastModified);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("creator", playlist.creator);
                json.put("info", playlist.info);
                json.put("annotation", playlist.annotation);
                json.put("image", playlist.image);
                json.put("folder", playlist.folder);
                json.put("className", playlist.className);
                json.put("expandMode", playlist.expandMode != null ? playlist.expandMode.name() : null);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.stream.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("tracks", tracks);
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        /** Starts a job unless already cancelled. */
        private synchronized boolean begin() {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        /** A cancel that came first is kept. */
        private synchronized void finish(LoadState end) {
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }

        private static String optString(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
