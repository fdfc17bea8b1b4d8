/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. Load reads a playlist file and rejects it as stale when
 * it is older than a maximum age. Expand rebuilds the current playlist from four string-array
 * resources and can save it afterwards, and save writes the current playlist to a file. The
 * resulting playlist sits in a static field that other components share, and each status change is
 * written to shared preferences so the static query helpers can read it from any context. A cancel
 * request is handled in onStartCommand, ahead of queued work, by setting a flag and cancelling the
 * active loader or builder.
 */
package com.mivorio.dev628627.app651385;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio184982_PlaylistManager extends IntentService {
    /**
     * Loader for the current load or save. onStartCommand and onDestroy touch it from the main
     * thread while onHandleIntent uses it on the worker thread, which is why it is volatile.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Builder for the current expand, kept in a field so that a cancel request arriving mid-build
     * can reach it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last playlist loaded or expanded. It is static so it outlives this service instance and
     * other components can share it. Expand reads it as input and save writes it out.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a cancel request and never cleared. For the rest of this instance's life, every load
     * or expand reports cancelled. Saves do not check it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus. Broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio184982_PlaylistManager() {
        super("Radio184982_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader whose status is SAVING holds a save and is left to finish. Only a pending or
        // running load is marked cancelled here.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the caller gives no age. Zero or a negative value turns
                // the staleness check off in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                Playlist playlist = null;
                Intent loadedIntent = null;
                // A null or empty filename is an error before any file access.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading, through the service flag or either
                    // worker's own state, because a cancel can arrive while the load runs. A
                    // cancelled load sends only an error broadcast, even if a playlist was read.
                    if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
                        if (playlist != null) {
                            loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast goes out, so
                            // receivers can fetch it with getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        }
                        else {
                            // A null playlist with no cancel covers the stale, not found and
                            // read-error cases. The status set in loadPlaylist travels as
                            // EXTRA_STATUS so receivers can tell these cases apart.
                            loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedIntent.putExtra(EXTRA_STATUS, status.name());
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                // Error paths have already broadcast and leave loadedIntent null.
                if (loadedIntent != null) {
                    sendBroadcast(loadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand works on whatever playlist is current, so a load or an earlier expand
                // must have set one.
                Playlist playlistToExpand = getCurrentPlaylist();
                Playlist playlist = null;
                boolean save = false;
                Intent expandedIntent = null;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the extra and a filename that is not empty. A
                    // missing filename still passes this test and ends in ERROR_SAVING inside
                    // savePlaylist.
                    save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expanding began skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }
                    else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field before building, so a cancel
                            // request can reach it while addTracks runs.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                Playlist thisPlaylistToExpand = playlistToExpand;
                                String[] mediaFiles = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Only the id and title go into the constructor. The remaining
                                // metadata is copied here, and the tracks come from the resources.
                                expander.annotation = thisPlaylistToExpand.annotation;
                                expander.image = thisPlaylistToExpand.image;
                                expander.creator = thisPlaylistToExpand.creator;
                                expander.info = thisPlaylistToExpand.info;
                                playlist = expander.addTracks(mediaFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked again after building because a cancel can land mid-build. The status
                    // guard stops a second error broadcast when the early cancel branch already
                    // sent one.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before receivers are
                            // told.
                            setCurrentPlaylist(playlist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // The expanded broadcast has already gone out before saving starts, so a
                        // save failure arrives as a separate error broadcast.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whichever playlist is current, whether a load or an expand produced it.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // do nothing here; we expect the cancelled flag to have been set in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is acted on here because IntentService queues intents and runs them one at a
            // time. Waiting in the queue would let the running job finish first.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here and returns null. The caller then sets
                // CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.lastModified;
                    // A file is stale when it is older than the limit or dated in the future.
                    // Example: with the one-day default, a file modified 25 hours ago gives an age
                    // of 90,000,000 ms, which exceeds 86,400,000, so the method returns null with
                    // status STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status. This catch must stay before the
                // IOException catch because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, which is why onDestroy checks for SAVING before
            // cancelling the loader.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(savedIntent);
                // Returning here means the error reporting below runs only on failure.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Persists the status so other components can query it via readStatus().
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Every failure goes out under one action. Receivers tell the failures apart by EXTRA_STATUS,
     * which holds the status set just before the call.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Otherwise it returns the enum constant named
     * by the stored string.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the stored status rather than the field, so they reflect the last
     * setStatus call from any component.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Preferences file and key where setStatus stores the status name.
     */
    final static String PREFS_FILE = "com.mivorio.dev628627.app651385.Radio184982.PlaylistManager";
    final static String PREFS_KEY_STATUS = "STATUS";

    /**
     * Actions handled by onHandleIntent. CANCEL is also handled in onStartCommand.
     */
    public final static String ACTION_LOAD = "com.mivorio.dev628627.app651385.Radio184982.PlaylistManager.action.LOAD";
    public final static String ACTION_SAVE = "com.mivorio.dev628627.app651385.Radio184982.PlaylistManager.action.SAVE";
    public final static String ACTION_EXPAND = "com.mivorio.dev628627.app651385.Radio184982.PlaylistManager.action.EXPAND";
    public final static String ACTION_CANCEL = "com.mivorio.dev628627.app651385.Radio184982.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT.
     */
    public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev628627.app651385.Radio184982.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app651385.Radio184982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app651385.Radio184982.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev628627.app651385.Radio184982.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = "com.mivorio.dev628627.app651385.Radio184982.PlaylistManager.broadcast.ERROR";

    public final static String EXTRA_FILENAME = "com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app651385.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_STATUS = "com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default maximum playlist age: 24 × 60 × 60 × 1000 ms.
     */
    private static final long ONE_DAY = 86400000L;
}
