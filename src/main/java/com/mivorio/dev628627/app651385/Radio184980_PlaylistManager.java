/*
 * An IntentService that loads, expands and saves one shared Playlist held in a static field,
 * handling one intent at a time on its worker thread. LOAD reads a file through PlaylistFile and
 * keeps it only when it is young enough; EXPAND rebuilds the current playlist from four
 * string-array resources through PlaylistBuilder and can then save it; SAVE writes the current
 * playlist to a file. Each step records its PlaylistStatus in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static helpers, and reports its
 * outcome by broadcast. A CANCEL intent is caught in onStartCommand and flags the running loader
 * or builder to stop.
 */
package com.mivorio.dev628627.app651385;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev628627.app651385.Playlist.PlaylistBuilder;
import com.mivorio.dev628627.app651385.Playlist.PlaylistFile;
import com.mivorio.dev628627.app651385.Playlist.PlaylistFile.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio184980_PlaylistManager extends IntentService {
  /**
   * Preferences file and key under which setStatus stores the status name, so getStatus can read
   * it from any Context, even when the service is not running.
   */
  private static final String PREF_PLAYLISTMANAGER = "com.mivorio.dev628627.app651385.Radio184980.PlaylistManager";
  private static final String PREF_PLAYLISTMANAGER_STATUS = "STATUS";
  /**
   * Static so callers reach it through getPlaylist and setPlaylist without a service instance;
   * LOAD and EXPAND replace it, while EXPAND and SAVE read it.
   */
  private static Playlist playlist;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread; broadcastError copies its name into the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by each load or save so a CANCEL or onDestroy can mark it cancelled.
   */
  private volatile PlaylistFile loader;
  private volatile PlaylistBuilder expander;
  /**
   * Set by a CANCEL intent and not cleared anywhere in this class, so later LOAD and EXPAND
   * intents handled by this instance report cancellation.
   */
  private volatile boolean cancelled;

  public Radio184980_PlaylistManager() {
    super("Radio184980_PlaylistManager");
  }

  static Playlist getPlaylist() {
    return playlist;
  }

  static void setPlaylist(Playlist playlist) {
    Radio184980_PlaylistManager.playlist = playlist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
   * constant would make valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus answer = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = 
      context.getSharedPreferences(PREF_PLAYLISTMANAGER, MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains(PREF_PLAYLISTMANAGER_STATUS)) {
        answer = PlaylistStatus.valueOf(settings.getString(PREF_PLAYLISTMANAGER_STATUS,
            PlaylistStatus.UNKNOWN.name()));
      }
    }
    return answer;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * The status is read once, so both comparisons test the same value.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * The loader is kept in a field so it can be cancelled; the playlist is returned only when the
   * load finished and the file is young enough, and every other path returns null and leaves its
   * reason in status. A cancelled load sets no status here, so LOADING stays until the caller
   * marks it cancelled.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist answer = null;
    loader = new PlaylistFile();
    if (loader != null) {
      try {
        // Taking the time before the read keeps a slow load from counting toward the file's age.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        if (!loader.isCancelled() && ! loader.isFailed()) {
          long age = now - loader.lastModified;
          // A maxAgeMillis of zero or less turns the check off, and a file time in the future
          // (negative age) counts as stale. With the default 86,400,000 ms, a file written 25
          // hours ago has age 90,000,000 and is STALE, while one written 23 hours ago is FRESH.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            answer = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return answer;
  }

  /**
   * A null playlist, a null or empty file name, or an IOException from the write all end in
   * ERROR_SAVING and an ERROR broadcast instead of PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    boolean failedSave = true;
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      // While status is SAVING, onDestroy leaves this loader alone, so shutdown does not mark a
      // save as cancelled.
      loader = new PlaylistFile(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, fileName);
        // SAVED is stored before the broadcast, so a receiver calling getStatus sees the final
        // state.
        setStatus(PlaylistStatus.SAVED);
        failedSave = false;
        Intent playlistSaved = new Intent();
        playlistSaved.setAction(
              "com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(
            "com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(playlistSaved);
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    if (failedSave) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * commit writes synchronously, so the stored status is current before any broadcast sent after
   * this call.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences settings =
      getSharedPreferences(PREF_PLAYLISTMANAGER, MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor settingsEditor = settings.edit();
      if (settingsEditor != null) {
        settingsEditor.putString(PREF_PLAYLISTMANAGER_STATUS, status.name());
        settingsEditor.commit();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * Stops a loader or builder that is still running or pending when the service is torn down.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING &&
        loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = LoadState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Each branch stores its in-progress status first, so pollers see LOADING, EXPANDING or SAVING
   * while the work runs.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(
            "com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");
        // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 or less disables the age
        // check in loadPlaylist.
        final long maxPlaylistAge = 
            intent.getLongExtra(
                "com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS",
                24 * 60 * 60 * 1000);
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          Playlist loaded = loadPlaylist(fileName, maxPlaylistAge);
          // Checked after the load because CANCEL can arrive on the main thread at any moment; a
          // builder left cancelled by an earlier EXPAND in this instance also counts.
          boolean isCancelledLoading =
            (cancelled || (loader != null && loader.isCancelled()) ||
                          (expander != null && expander.isCancelled()));
          if (isCancelledLoading) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
          }
          if (!isCancelledLoading) {
            // Only a young playlist replaces the static one; STALE, NOT_FOUND and ERROR_LOADING
            // end in PLAYLIST_NOT_LOADED carrying the status name, while a cancelled load goes to
            // broadcastError.
            if (loaded != null) {
              if (loaded != null) {
                Intent playlistLoaded = new Intent();
                playlistLoaded.setAction(
                    "com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.broadcast.PLAYLIST_LOADED");
                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast, so receivers calling getPlaylist get the new
                // playlist.
                playlist = loaded;
                playlistLoaded.putExtra(
                                        "com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(playlistLoaded);
              }
            } else {
              Intent playlistNotLoaded = new Intent();
              playlistNotLoaded.setAction(
                  "com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
              playlistNotLoaded.putExtra(
                  "com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS", status.name());
              playlistNotLoaded.putExtra(
                  "com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(playlistNotLoaded);
            }
          } else {
            broadcastError(fileName, null);
          }
        }
      } else if ("com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.action.EXPAND".equals(action)) {
        // Expansion works on the playlist already in the static field; with none, it ends in
        // ERROR_EXPANDING and an ERROR broadcast with neither file name nor id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist original = playlist;
        if (original != null) {
          Playlist expanded = null;
          String id = original.id;
          // The four ids must name string-array resources; getStringArray throws
          // Resources.NotFoundException for an unknown id such as the default 0.
          final int filesResourceId = 
            intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResourceId = 
            intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResourceId = 
            intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResourceId= 
            intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String fileName =
            intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");
          // Saving follows only when the flag is set and the name is not empty; a null name still
          // passes this test and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding =
            (!"".equals(fileName) &&
             intent.getBooleanExtra(
               "com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          // A CANCEL handled before this intent skips building and reports CANCELLED_EXPANDING
          // with the original id.
          boolean isCancelledExpanding = cancelled;
          if (isCancelledExpanding) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, original.id);
          } else {
            Resources res = getResources();
            if (res != null) {
              // The builder keeps the original id and title and copies creator, info, annotation
              // and image, so only the tracks come from the resources.
              expander = new PlaylistBuilder(original.id, original.title);
              if (expander != null) {
                String[] files = res.getStringArray(filesResourceId);
                String[] titles = res.getStringArray(titlesResourceId);
                String[] descriptions = res.getStringArray(descriptionsResourceId);
                String[] trackTypes = res.getStringArray(trackTypesResourceId);
                expander.creator     = original.creator;
                expander.info        = original.info;
                expander.annotation  = original.annotation;
                expander.image       = original.image;
                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // The outer flag is excluded because that case was already broadcast above, so each
          // cancelled expansion sends one ERROR broadcast.
          if (!isCancelledExpanding && expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null) {
              Intent playlistExpanded = new Intent();
              playlistExpanded.setAction(
                  "com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
              playlist = expanded;
              playlistExpanded.putExtra(
                  "com.mivorio.dev628627.app651385.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              sendBroadcast(playlistExpanded);
            }
            // The save runs on the same worker thread, so status moves from EXPANDED to SAVING and
            // then SAVED or ERROR_SAVING, and its broadcast follows the EXPANDED one.
            if (saveAfterExpanding) {
              savePlaylist(expanded, fileName);
            }
          } else if (!isCancelledExpanding) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whatever playlist the static field holds at this moment.
        setStatus(PlaylistStatus.SAVING);
        final String fileName =
          intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, fileName);
      } else if ("com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
   * while a load or expansion is still running; the intent is then still queued, and
   * onHandleIntent does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if ("com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          loader.state = LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * File name and playlist id are added only when non-null, so receivers can tell which operation
   * failed from the extras present.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent playlistError = new Intent();
    playlistError.setAction(
        "com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.broadcast.ERROR");
    playlistError.addCategory(Intent.CATEGORY_DEFAULT);
    playlistError.putExtra(
        "com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      playlistError.putExtra(
                              "com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      playlistError.putExtra(
                              "com.mivorio.dev628627.app651385.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(playlistError);
  }
}
