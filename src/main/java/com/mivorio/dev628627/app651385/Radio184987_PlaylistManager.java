/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and rejects it when it is older than a maximum age, EXPAND rebuilds the current
 * playlist with tracks from four string-array resources, and SAVE writes the current playlist to a
 * file. Results go out as broadcasts, and the static currentPlaylist holds the playlist that
 * EXPAND and SAVE work on. Each step records a PlaylistStatus both in a field and in shared
 * preferences, and the static query methods read the preferences copy from other components.
 * CANCEL is caught in onStartCommand on the main thread, so it can stop the file or builder while
 * the worker is busy.
 */
package com.mivorio.dev628627.app651385;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio184987_PlaylistManager extends IntentService {

    /**
     * Intent actions this service accepts; CANCEL takes effect in onStartCommand, the other three
     * in onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev628627.app651385.Radio184987.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev628627.app651385.Radio184987.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev628627.app651385.Radio184987.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev628627.app651385.Radio184987.PlaylistManager.action.CANCEL";

    /**
     * Extras for the file name used by LOAD and SAVE, the playlist id sent in broadcasts, and
     * LOAD's staleness limit in milliseconds.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app651385.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extras for EXPAND: four string-array resource ids whose arrays supply track files, titles,
     * descriptions and types, plus a flag to save the expanded playlist to EXTRA_FILENAME.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT; NOT_LOADED and ERROR also carry the
     * status name in EXTRA_STATUS.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev628627.app651385.Radio184987.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app651385.Radio184987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app651385.Radio184987.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev628627.app651385.Radio184987.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev628627.app651385.Radio184987.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS";

    /**
     * Shared-preferences file and key under which setStatus stores the status name, so readStatus
     * works from any context of the app.
     */
    public static final String PREFERENCES_FILE = "com.mivorio.dev628627.app651385.Radio184987.PlaylistManager";
    public static final String STATUS_KEY = "STATUS";

    /**
     * Copy of the last status set; broadcastError and the NOT_LOADED broadcast read it, and
     * onDestroy checks it to spare a save in progress. Volatile because onStartCommand and
     * onDestroy run on the main thread while onHandleIntent runs on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by CANCEL and checked by LOAD and EXPAND; nothing in this class resets it within one
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * The builder and file of the running job, kept in fields so CANCEL and onDestroy can cancel
     * them from the main thread; playlistFile is replaced by each load and each save.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Playlist shared across the app: LOAD and EXPAND set it on success, EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Radio184987_PlaylistManager() {
        super("Radio184987_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored; otherwise valueOf needs the stored text to be an
     * exact constant name, which holds for values written by setStatus.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences p = c.getSharedPreferences(PREFERENCES_FILE, android.content.Context.MODE_PRIVATE);
        if (p != null && p.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(p.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Reports the last persisted value, so a status left by an earlier job stays in effect until
     * the next setStatus.
     */
    static boolean isLoadingOrExpanding(android.content.ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(android.content.ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the running job
        // at once instead of waiting behind it in the worker queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Marks the job and signals the file and the builder, whichever exist; the worker
                // sees these through the volatile fields.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels whatever is still pending
                // or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled here, so a file being written is left to finish;
        // loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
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
                // Default staleness limit is one day: 24*60*60*1000 = 86,400,000 ms. A value of 0
                // or less turns the age check off in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)24*60*60*1000);
                Playlist playlist = null;
                // A null or empty file name skips loading and reports ERROR_LOADING; the error
                // broadcast omits the file name only when it is null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist returned just
                    // before CANCEL arrived is discarded.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            android.content.Intent i = new android.content.Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast, so receivers can
                            // read it through getCurrentPlaylist; loadPlaylist has already set
                            // FRESH.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        android.content.Intent i = new android.content.Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                // Reads the shared playlist once, so a later setCurrentPlaylist does not change
                // the source mid-expansion.
                final Playlist p = currentPlaylist;
                boolean doSave = false;
                if (p != null) {
                    final String playlistId = p.id;
                    // The four ids default to 0, which names no resource, so callers must supply
                    // all of them; getStringArray throws for an id it cannot find.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, so doSave can be true; savePlaylist then
                    // rejects the name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A CANCEL that arrived before this point ends the job before any builder is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        android.content.res.Resources r = getResources();
                        if (r != null) {
                            // The builder is stored in the field before the long addTracks call so
                            // CANCEL can interrupt it. Id and title go to the constructor,
                            // annotation, image, creator and info are copied from the source, and
                            // the tracks come only from the resource arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(p.id, p.title);
                            if (playlistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                playlistExpander.annotation = p.annotation;
                                playlistExpander.image = p.image;
                                playlistExpander.creator = p.creator;
                                playlistExpander.info = p.info;
                                result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled build reports CANCELLED_EXPANDING
                    // even when build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (result != null) {
                            android.content.Intent i = new android.content.Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast
                            // and before the optional save.
                            currentPlaylist = result;
                            i.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            sendBroadcast(i);
                        }
                        // Saving runs inside this same job and moves the status on from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error broadcast carries neither file
                    // name nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; a null playlist or a null or empty file name
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the playlist only when the load finished without cancellation or failure and the
     * file is within maxAge. Every other path returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, except a cancelled load, which leaves LOADING for the caller's cancellation
     * check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so a slow load does not make the file look
                // older.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = now - playlistFile.lastModified;
                    // Example: maxAge 86,400,000 and a file modified 25 hours ago gives age
                    // 90,000,000, over the limit, so STALE and null. A modification time in the
                    // future gives a negative age and is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before the IOException handler because it is a subclass of IOException; a
                // missing file maps to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // One error exit serves every failure: a null playlist, a null or empty file name and an
        // IOException all fall through to ERROR_SAVING, while success returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy sees the file being saved; with status SAVING it is
            // left running.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                android.content.Intent i = new android.content.Intent();
                i.setAction(ACTION_PLAYLIST_SAVED);
                i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then persists the name with commit, which writes synchronously, so
     * readStatus in other components sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        android.content.SharedPreferences p = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (p != null) {
            android.content.SharedPreferences.Editor ed = p.edit();
            if (ed != null) {
                ed.putString(STATUS_KEY, playlistStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the status before calling this; the file name and id
     * extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        android.content.Intent i = new android.content.Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }

}
