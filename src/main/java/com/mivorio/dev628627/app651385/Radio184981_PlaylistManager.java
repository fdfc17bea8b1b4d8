/*
 * Runs playlist load, expand and save requests as an IntentService, so each request reaches
 * onHandleIntent on one worker thread, one at a time. Every step records a PlaylistStatus both in
 * the status field and in private SharedPreferences, so other components can poll it through
 * readStatus and the is... helpers without a reference to the service. Outcomes go out as
 * broadcasts. A loaded or expanded playlist is kept in the static currentPlaylist, which a later
 * EXPAND or SAVE works from, so a LOAD or setCurrentPlaylist must come first. CANCEL is caught in
 * onStartCommand on the main thread, which marks the loader or builder in flight.
 */
package com.mivorio.dev628627.app651385;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio184981_PlaylistManager
        extends IntentService {
    /**
     * Static so it outlives each service instance, since IntentService stops itself once its queue
     * is empty; written by setCurrentPlaylist and after a successful load or expand, and read by
     * EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the PlaylistFile that is loading or saving; volatile because onStartCommand and
     * onDestroy mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile loader = null;
    /**
     * Holds the builder of the current expansion; volatile for the same reason as the loader,
     * since cancel() is called on it from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Set only by a CANCEL intent in onStartCommand, and checked by the worker between steps.
     */
    private volatile boolean cancelled = false;


    public Radio184981_PlaylistManager() {
        super("Radio184981_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loads and is young enough. Otherwise it returns null
     * after setting STALE, NOT_FOUND or ERROR_LOADING, or, on cancel, leaves the status as the
     * caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading does not add to the file's age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    // loading was cancelled
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long fileAge = (timeNow - loader.lastModified);
                    // A maxAgeMillis of zero or less turns off the age check, and a negative age,
                    // a file time ahead of the clock, also counts as stale. With the default
                    // 86,400,000 ms (24 hours), a file modified 25 hours ago gives an age of
                    // 90,000,000 ms, so it is STALE and null is returned.
                    if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before its parent IOException, so a missing file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the value setStatus stored, so it works from any component holding a context, and
     * gives UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored
     * text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager",
                MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            String statusAsString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusAsString);
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist thePlaylist) {
        currentPlaylist = thePlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Writes the playlist through a new PlaylistFile, which becomes the loader so a CANCEL can
     * reach it. Success ends in SAVED and a PLAYLIST_SAVED broadcast carrying the filename;
     * failure ends in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, such as a SAVE before any load, or a missing name fails at once without
        // touching any file.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(playlistSavedIntent);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and the preferences together. commit writes synchronously, so a readStatus
     * right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the status field, so callers set the error status first;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.broadcast.ERROR");
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            playlistErrorIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            playlistErrorIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(playlistErrorIntent);
    }

    public void onCreate() {
        super.onCreate();
    }

    /**
     * While saving, the loader is left running so that stopping the service does not interrupt the
     * write; a running or pending builder is cancelled in every case.
     */
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;                // marks the loader as cancelled
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread and dispatches on the action string; a null intent or an unknown
     * action does nothing.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");
                // Defaults to 86,400,000 ms, 24 hours, when the intent has no max-age extra.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading and wins over any result, even a
                    // loaded playlist, so a cancelled load ends in CANCELLED_LOADING and an ERROR
                    // broadcast.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver calling
                            // getCurrentPlaylist already finds the new playlist.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist set, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing loaded.
                        playlistNotLoadedIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS",
                                status.name());
                        playlistNotLoadedIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if ("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                String playlistId = null;
                // Copied to a local so the whole expansion works from one playlist even if
                // setCurrentPlaylist replaces the static meanwhile.
                final Playlist loadedPlaylist = currentPlaylist;
                Playlist playlist = null;

                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    // Each resource id extra defaults to 0, which names no resource, so callers
                    // pass all four.
                    int filesResId = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    String[] files;
                    int titlesResId = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    String[] titles;
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    String[] descriptions;
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String[] trackTypes;
                    String filename = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");

                    // Saving after expansion is requested only for a name that is not empty;
                    // savePlaylist itself rejects a null name.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else if (loadedPlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // The builder starts from the loaded playlist's id and title and
                            // copies its annotation, image, creator and info, while the four
                            // resource arrays go to addTracks.
                            expander = new Playlist.PlaylistBuilder(loadedPlaylist.id,
                                    loadedPlaylist.title);
                            if (expander != null) {
                                files = r.getStringArray(filesResId);
                                titles = r.getStringArray(titlesResId);
                                descriptions = r.getStringArray(descriptionsResId);
                                trackTypes = r.getStringArray(trackTypesResId);
                                expander.annotation = loadedPlaylist.annotation;
                                expander.image = loadedPlaylist.image;
                                expander.creator = loadedPlaylist.creator;
                                expander.info = loadedPlaylist.info;
                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A builder cancelled from onStartCommand during the build outranks its
                    // result.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist before broadcasting, so receivers read
                            // the expanded one.
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no loaded playlist to expand, the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds; savePlaylist turns a null one into
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * IntentService calls this on the main thread before queueing the intent, so a CANCEL takes
     * effect while the worker is still busy with an earlier request. The intent is still passed
     * on, and onHandleIntent later ignores it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;            // marks the loader as cancelled
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling whatever is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
