/*
 * IntentService that loads a playlist from a file, expands the current playlist from string-array
 * resources, and saves it, with each action run in turn on the worker thread. A CANCEL intent is
 * intercepted in onStartCommand on the main thread, where it flags cancellation and cancels the
 * in-progress file or builder. Each step sets a status that is kept in a field and also committed
 * to SharedPreferences, so the static readStatus and is* helpers can report progress to other
 * components. Results go out as broadcasts, and the loaded or expanded playlist is stored in the
 * static currentPlaylist, so EXPAND and SAVE only succeed after a LOAD, EXPAND or
 * setCurrentPlaylist has supplied one.
 */
package com.mivorio.dev628627.app651385;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio184983_PlaylistManager
        extends IntentService {
    /**
     * Static, so it outlives a single service instance; onHandleIntent replaces it after a
     * successful LOAD or EXPAND, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelRequested;

    /**
     * Held in a field only so that onStartCommand and onDestroy can cancel an expansion that is
     * still running.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Holds whichever load or save is in progress, so a CANCEL or onDestroy can mark it CANCELLED
     * from another thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * In-memory copy of the status; setStatus also persists it, and broadcastError sends it as an
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio184983_PlaylistManager() {
        super("Radio184983_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns null when the file is missing, unreadable, cancelled or older than
     * maxAgeMillisecs; status then tells which case applied.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;

        // Stored in the field before load starts so a CANCEL arriving during the load can reach
        // this object.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Taken before loading, so the file's age is measured against the moment the load
                // began.
                long currentTimeMillisecs = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // A cancelled load sets no status here, leaving LOADING; onHandleIntent detects
                // the cancellation itself and reports CANCELLED_LOADING.
                if ((!playlistFile.isCancelled()) && (!playlistFile.isFailed())) {
                    // Age of the stored file; a non-positive maximum age disables the check
                    long fileAgeMillisecs = currentTimeMillisecs - playlistFile.lastModified;
                    // With the default one-day maximum of 86,400,000 ms, a file modified 25 hours
                    // ago gives fileAgeMillisecs = 90,000,000, which is stale. A negative age from a
                    // timestamp in the future is also stale.
                    if ((maxAgeMillisecs > 0L) && ((fileAgeMillisecs < 0L) || (fileAgeMillisecs > maxAgeMillisecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.isFailed()) {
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

    /**
     * Reads the status that setStatus last committed, so callers in other components see it
     * without binding to the service; UNKNOWN is returned when nothing has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager", MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains("STATUS"))) {
            // The stored string is a constant name written by setStatus, which valueOf turns back
            // into the enum.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE will use without going through
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. A successful save broadcasts PLAYLIST_SAVED with the filename and returns early,
     * while an IOException falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile == null) { return; }

            try {
                playlistFile.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
                // The return keeps a successful save from reaching the ERROR_SAVING path below.
                sendBroadcast(broadcastIntent); return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for invalid arguments and for an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * The field is updated first so broadcastError, which reads it, sends the new value. commit
     * writes synchronously, so the value readStatus sees matches the step in progress.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The caller must set the status first, because it is sent as the STATUS extra; the filename
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the persisted status, so they report the last step recorded even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A save is not marked cancelled, so a playlist being written is allowed to finish; any
        // other running or pending file operation is cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistFile != null)) {
            if ((playlistFile.isRunning()) || (playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        // An expansion is cancelled whenever it is running or pending, whatever the status.
        if ((playlistBuilder != null) && (
                (playlistBuilder.isRunning()) || (playlistBuilder.isPending()))) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the load starts so isLoadingOrExpanding returns true while it runs.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");
                // Defaults to 86,400,000 ms, one day, when the intent gives no maximum age.
                long maxAgeMS = intent.getLongExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylistFile(filename, maxAgeMS);

                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as CANCELLED_LOADING even if a playlist came back.
                    if ((cancelRequested) || ((playlistFile != null) && (playlistFile.isCancelled())) || ((playlistBuilder != null) && (playlistBuilder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The static is replaced before the broadcast, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null result keeps the status loadPlaylistFile set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, and sends it so receivers can tell why
                        // nothing was loaded.
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename is treated as a load error without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so the expansion works on one playlist even if the static is replaced
                // meanwhile.
                Playlist inputPlaylist = currentPlaylist;

                if (inputPlaylist != null) {
                    String inputPlaylistID = inputPlaylist.id;

                    // Resource ids of the string arrays for files, titles, descriptions and track
                    // types, passed together to addTracks.
                    int filesResId = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");

                    // A null filename passes the empty-string test, so with the flag set,
                    // savePlaylist is still called and then reports ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = (!"".equals(playlistFilename)) && (intent.getBooleanExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expandedPlaylist = null;

                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, inputPlaylist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);

                                // Copies the input playlist's metadata so the expanded playlist
                                // keeps it; only the tracks come from the resources.
                                playlistBuilder.annotation = inputPlaylist.annotation;
                                playlistBuilder.info = inputPlaylist.info;
                                playlistBuilder.creator = inputPlaylist.creator;
                                playlistBuilder.image = inputPlaylist.image;
                                expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A builder cancelled during addTracks or build is reported as
                    // CANCELLED_EXPANDING, whatever was returned.
                    if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, inputPlaylistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // Replaced before broadcasting, so receivers of PLAYLIST_EXPANDED read
                            // the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding ) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, inputPlaylistID);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME"));
            } else {
                // Cancellation is handled in onStartCommand
                if (!"com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.action.CANCEL".equals(action));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as the intent arrives, so a CANCEL takes effect at once
        // instead of waiting behind the job the worker thread is running.
        if ((intent != null) && 
                ("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelRequested = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }

            if (playlistBuilder != null)
            {
                playlistBuilder.cancel();
            }

            // Stopping the service also triggers onDestroy, which runs its own cancellation checks
            // on the file and builder.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when it
        // comes up.
        return super.onStartCommand(intent, flags, startId);
    }
}
