/*
 * An IntentService that loads, expands and saves playlists off the main thread, handling LOAD,
 * EXPAND and SAVE intents one at a time. The resulting playlist is kept in a static field that
 * callers read through getCurrentPlaylist, and each outcome is announced by broadcast. Every state
 * change is also written synchronously to private shared preferences, so other components can
 * query progress through the static isLoading/isExpanding helpers without binding to the service.
 * CANCEL is caught in onStartCommand on the main thread, marking the running loader or expander
 * cancelled while onHandleIntent is still busy.
 */
package com.mivorio.dev628627.app651385;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio184974_PlaylistManager extends IntentService {
    public static final String BROADCAST_ERROR = "com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME = "com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app651385.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS";
    /**
     * Only assigned true, so once a CANCEL arrives every later LOAD or EXPAND handled by this
     * service instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service and is shared with callers; EXPAND reads it and replaces
     * it, SAVE writes it out.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Last status set by this instance; the same value is mirrored in shared preferences under
     * STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns null when the file is missing, unreadable, stale, failed or cancelled. The status
     * records which, except that a cancelled load leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.lastModified;
                    // maxAgeMs 0 or less disables the age check; otherwise a file modified in the
                    // future (negative age) or older than the limit is stale, e.g. 90,000,000 ms
                    // old against the 86,400,000 default gives STALE.
                    if ((maxAgeMs <= 0) || ((age >= 0L) && (age <= maxAgeMs))) {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    public Radio184974_PlaylistManager() {
        super("Radio184974_PlaylistManager");
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it reflects the latest setStatus from any service instance;
     * UNKNOWN if nothing was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev628627.app651385.Radio184974.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            result = PlaylistStatus.valueOf(statusStr);
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                // Status is SAVED before the broadcast is sent, so a receiver calling getStatus
                // sees the final state.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the input is rejected or save throws an IOException; successful saves
        // return earlier.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is on disk before any broadcast that follows
     * it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app651385.Radio184974.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }
    /**
     * The status extra comes from the current field, so callers set the error status first; extras
     * for null filename or id are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    public void onCreate() {
        super.onCreate();
    }
    public void onDestroy() {
        // A save in progress is not cancelled when the service is destroyed; only a running or
        // pending load is.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    /**
     * IntentService calls this on one worker thread, one intent at a time, so a long load delays
     * later intents except CANCEL, which onStartCommand sees first.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");
                // default maximum age is one day
                long maxAgeMs = intent.getLongExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS", 86_400_000L);
                if ((!(filename == null)) && (!("".equals(filename)))) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is checked before the result, so a playlist finished just
                    // before a cancel is still dropped and CANCELLED_LOADING is reported.
                    if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled()))
                            || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes current only on success; a failed or
                            // stale load leaves the previous one in place.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.action.EXPAND".equals(action)) {
                String filename = null;
                setStatus(PlaylistStatus.EXPANDING);
                String oldPlaylistId = null;
                boolean saveAfterExpanding = false;
                // EXPAND builds a new playlist from string-array resources named in the intent,
                // copying the current playlist's id, title and metadata.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;
                    // Missing extras default to resource id 0, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot find.
                    int filesResID = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename2 = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so saveAfterExpanding can be true while
                    // filename stays null, and the later save then reports ERROR_SAVING.
                    if (!"".equals(filename2)) {
                        filename = filename2;
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Resources mgrRes = getResources();
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if ((oldPlaylist != null) && (mgrRes != null)) {
                        playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = mgrRes.getStringArray(filesResID);
                            String[] titles = mgrRes.getStringArray(titlesResID);
                            String[] descriptions = mgrRes.getStringArray(descriptionsResID);
                            String[] trackTypes = mgrRes.getStringArray(trackTypesResID);
                            playlistExpander.creator = oldPlaylist.creator;
                            playlistExpander.info = oldPlaylist.info;
                            playlistExpander.annotation = oldPlaylist.annotation;
                            playlistExpander.image = oldPlaylist.image;
                            // addTracks takes the four arrays together, so they are expected to
                            // list the same tracks in the same order.
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    if ((cancelled) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        // Skips a second broadcast when the early cancelled check above already
                        // reported CANCELLED_EXPANDING.
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers reading getCurrentPlaylist see it.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so EXPANDED
                            // is soon overwritten when saving is requested.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.action.SAVE".equals(action)) {
                // Set before the save, so isSavingOrExpanding reports true while the file is
                // written.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else {
                "com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    /**
     * Runs on the main thread as each intent arrives, before it joins the worker queue, so CANCEL
     * can stop work already under way in onHandleIntent.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels any loader or expander still
                // running or pending.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass and later reaches onHandleIntent,
        // where it matches no action that does any work.
        return super.onStartCommand(intent, flags, startId);
    }
}
