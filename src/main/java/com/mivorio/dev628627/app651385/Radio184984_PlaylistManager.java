/*
 * Runs playlist work for the app as an IntentService: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the cached playlist from four string-array resources, SAVE writes the
 * cached playlist to a file, and CANCEL stops whatever is running. Work intents run one at a time
 * on the worker thread in onHandleIntent, while CANCEL is caught earlier in onStartCommand so it
 * can reach the job already in progress through the volatile loader and expander fields. Each step
 * writes a PlaylistStatus to shared preferences, which other components read through the static
 * getStatus helpers. Results go out as broadcasts. Loaded or expanded playlists are kept in a
 * static cache, so EXPAND and SAVE act on whatever LOAD or EXPAND last stored.
 */
package com.mivorio.dev628627.app651385;

import android.app.IntentService;
import android.content.Context;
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
public class Radio184984_PlaylistManager extends IntentService {
	private static final String NAMESPACE = "com.mivorio.dev628627.app651385";
	private static final String NAME = "Radio184984";
	
	public static final String ACTION_LOAD = NAMESPACE + "." + NAME + ".PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = NAMESPACE + "." + NAME + ".PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = NAMESPACE + "." + NAME + ".PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = NAMESPACE + "." + NAME + ".PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = NAMESPACE + "." + NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = NAMESPACE + "." + NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = NAMESPACE + "." + NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = NAMESPACE + "." + NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = NAMESPACE + "." + NAME + ".PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = NAMESPACE + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = NAMESPACE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = NAMESPACE + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = NAMESPACE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = NAMESPACE + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = NAMESPACE + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = NAMESPACE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = NAMESPACE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = NAMESPACE + ".PlaylistManager.extra.STATUS";

	private static final String PM_PREFS_FILE = NAMESPACE + "." + NAME + ".PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; LOAD uses this age limit when the intent has
	 * no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
	
	// Cached playlist:
	private static Playlist currentPlaylist = null;
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread after a load or
	 * before an expand; volatile makes the write visible across threads.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the file job for a load and also for a save, because savePlaylist reuses it; this is
	 * why onDestroy checks for SAVING before cancelling it.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio184984_PlaylistManager() {
		super("Radio184984_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the status stored by setStatus, so any component with a Context can check progress
	 * without binding. It returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PM_PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
		    String status = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
		    result = PlaylistStatus.valueOf(status);
        }
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, playlistLoader wraps the save job rather than a load, so it is left alone
		// and only a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is still busy with an earlier intent. The cancel intent is
        // still passed to super below and later reaches the empty branch in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(action = intent.getAction())) {
        	cancelled = true;
        	if (playlistLoader != null) {
        		playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        	}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
        }        
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename fails at once with ERROR_LOADING; broadcastError
				// then leaves out the filename extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist:
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
	
					// Cancellation is checked after the load returns, so even a playlist that
					// loaded fully is dropped if any of the three flags is set.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						// Loading was cancelled:
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// Send broadcast Intent with the PLAYLIST_LOADED action:
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The cache is updated before the broadcast is sent, so a receiver
		                    // that calls getPlaylist already sees the new playlist.
		                    currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// couldn't load file - send PLAYLIST_NOT_LOADED Intent:
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status says why nothing was loaded: NOT_FOUND, STALE or
						// ERROR_LOADING. It stays FRESH if getPlaylist returned null.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist already cached by an earlier LOAD or setPlaylist; with
				// none, the else branch reports ERROR_EXPANDING with no playlist id.
				Playlist loadedPlaylist = currentPlaylist;
				String basePlaylistId = null;
				if (loadedPlaylist != null) {
					basePlaylistId = loadedPlaylist.id;
					// Missing resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    @SuppressWarnings("SpellCheckingInspection") final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    @SuppressWarnings("SpellCheckingInspection") final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    @SuppressWarnings("SpellCheckingInspection") final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename. A null filename passes this
					// check, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						expandedPlaylist = null;
					} else {
						expandedPlaylist = expandPlaylist(loadedPlaylist, getResources(), filesResId, titlesResId,
								descriptionsResId, trackTypesResId);
					}
	
					// A cancel seen before expanding has already been broadcast, so this branch
					// stops a second error broadcast.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel before expanding has already been reported above.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						// User canceled:
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (expandedPlaylist == null) {
						// Failed to expand the playlist:
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else {
						// Expanded the playlist - now send broadcast intent so that activities will know
						// the new Playlist is ready:
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Send broadcast Intent with the PLAYLIST_EXPANDED action:
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (save) {
							// savePlaylist replaces the EXPANDED status with SAVING and then SAVED
							// or ERROR_SAVING, and sends its own broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is cached; if nothing is cached, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand, so there's nothing to do here.
			}
		}
	}

	// Loads playlist but doesn't expand (Yet). Returns null if unable to load.
	// Sets playlistLoader. Doesn't throw IOException:
	private Playlist loadPlaylist(String filename, long maxAgePeriod) {
		Playlist result = null;
		// Stored in the field before loading starts, so a cancel on the main thread can mark this
		// loader CANCELLED partway through.
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before load runs, so the time spent loading does not count
				// toward the file's age.
				long currentTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long lastModifiedMillisecs = playlistLoader.lastModified;
					long fileAgeMillisecs = currentTimeMillisecs - lastModifiedMillisecs;
					// A maxAgePeriod of zero or less turns the age check off. Example: a limit of
					// 86,400,000 and a file changed 25 h ago gives an age of 90,000,000, so the
					// status is STALE and null is returned. A modification time in the future
					// gives a negative age, which is also STALE.
					if (maxAgePeriod <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgePeriod)) {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Builds a new playlist with the base playlist's id and title, copies creator, info,
	 * annotation and image from it, and adds tracks from four parallel string arrays. It returns
	 * null when the playlist or resources are null.
	 */
	private Playlist expandPlaylist(Playlist playlist, Resources resources,
                                    @SuppressWarnings("SameParameterValue") int filesResId,
                                    @SuppressWarnings("SameParameterValue") int titlesResId,
                                    @SuppressWarnings("SameParameterValue") int descriptionsResId,
                                    @SuppressWarnings("SameParameterValue") int typesResId) {
		Playlist result = null;
		if (playlist != null && resources != null) {
			// Kept in a field so onStartCommand and onDestroy can cancel it while addTracks or
			// build is running.
			playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
			if (playlistExpander != null) {
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] types = resources.getStringArray(typesResId);
				// Initialize builder constructor values:
				playlistExpander.creator = playlist.creator;
				playlistExpander.info = playlist.info;
				playlistExpander.annotation = playlist.annotation;
				playlistExpander.image = playlist.image;
				result = playlistExpander.addTracks(files, titles, descriptions, 
						types).build();
			}
		}
		return result;
	}

	/**
	 * The field is set first and commit writes the preference synchronously, so the stored status
	 * is current before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PM_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(KEY_STATUS, status.name());
				edit.commit();
			}
		}
	}
	
	// Saves the playlist to a local file:
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused to wrap the playlist for writing; onDestroy relies on the
			// SAVING status to leave this job alone.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null) {
                return;
            }
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Send broadcast Intent with the PLAYLIST_SAVED action:
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Radio184984_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Radio184984_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException ex) {
				// Failed to save the file - update the status:
				ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
			}
		}
	}
	/**
	 * Every error broadcast carries the current status name; the filename and playlist id extras
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send broadcast Intent with the ERROR action:
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio184984_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio184984_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Radio184984_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Radio184984_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

}
