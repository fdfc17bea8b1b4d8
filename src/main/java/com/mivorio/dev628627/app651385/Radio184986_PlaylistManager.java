/*
 * Runs playlist jobs on a background worker, one queued intent at a time: LOAD reads a playlist
 * file and checks its age, EXPAND rebuilds the cached playlist with tracks from string-array
 * resources, and SAVE writes the cached playlist to a file. Results go out as broadcasts. The
 * outcome of each step is kept both in the status field and in shared preferences, so other
 * components can poll it through the static helpers. The loaded or expanded playlist sits in a
 * static field that callers share. A CANCEL intent is acted on at once in onStartCommand, before
 * queued work reaches onHandleIntent, by flagging and stopping the loader or expander in use.
 */
package com.mivorio.dev628627.app651385;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio184986_PlaylistManager extends IntentService {

	/**
	 * Current file reader or writer; each load and save replaces it, so cancel and onDestroy can
	 * reach whichever one is active.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Builder of the current expansion, kept in a field so a cancel arriving on the main thread
	 * can stop it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent; checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Last playlist loaded or expanded; static so it outlives the service instance, and it is what
	 * SAVE and EXPAND work from.
	 */
	private static Playlist cachedPlaylist;

	public Radio184986_PlaylistManager() {
		super("Radio184986_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return cachedPlaylist;
	}

	static void setPlaylist(Playlist list) {
		cachedPlaylist = list;
	}

	/**
	 * These checks read the persisted status rather than the field, so any component can call them
	 * without holding the service.
	 */
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Falls back to UNKNOWN when no status has been written yet; the preference file name must
	 * match the one used in setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(
				"com.mivorio.dev628627.app651385.Radio184986.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread as the intent arrives, so cancellation reaches a load
			// or expansion already running on the worker instead of waiting behind it in the
			// queue.
			if ("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.action.CANCEL".equals(action)) {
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
		// The CANCEL intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Without a max-age extra, a file older than one day (86400000 ms) counts as
				// stale.
				String filename = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");
				long maxAgeMilliSecs = intent.getLongExtra(
						"com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
					// even if a playlist was read.
					if (!cancelled && ((loader == null) || !loader.isCancelled())
							&& ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) { 
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The cache is set before the broadcast is sent, so receivers can
								// fetch the playlist through getPlaylist.
								cachedPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status left by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING, tells receivers why nothing was loaded.
							broadcastIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename fails without touching the disk.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist that a prior LOAD left in the cache; with
				// none, it fails at once.
				Playlist source = cachedPlaylist;
				if (source != null) {
					Playlist fullPlaylist = null;
					String playlistId = source.id;
					// Missing resource-id extras default to 0.
					int filesResId = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID", 0);
					int decriptionsResId = intent.getIntExtra(
							"com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a missing one passes this test but then
					// makes savePlaylist report ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder is stored in the field before tracks are added, so a
							// CANCEL arriving meanwhile can stop it.
							expander = new Playlist.PlaylistBuilder(source.id, source.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] decriptions = res
										.getStringArray(decriptionsResId);
								String[] types = res
										.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								// Header fields are copied from the source so the expanded
								// playlist keeps them; only the tracks come from resources.
								builder.creator = source.creator;
								builder.info = source.info;
								builder.annotation = source.annotation;
								builder.image = source.image;
								fullPlaylist = builder.addTracks(files,
										titles, decriptions, types).build();
							}
						}
					}
					// A cancel during the build wins over any playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (fullPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (fullPlaylist != null) { 
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							cachedPlaylist = fullPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.PLAYLIST_ID",
									fullPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast in the same worker call, so the
						// status moves on to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(fullPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");
				// Saves whatever is cached; a null cache ends as ERROR_SAVING.
				savePlaylist(cachedPlaylist, filename);
			} else if ("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on cancel, failure, stale, missing file or I/O error. On cancel the status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age runs from the file's last change to the moment loading began. With the
					// default maximum of 86400000 ms, a file changed 7200000 ms ago is FRESH and
					// one changed 90000000 ms ago is STALE. A negative age, from a timestamp in
					// the future, is also STALE. A maximum of 0 or less turns the check off.
					long age = now - loader.lastModified;
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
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

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in loader so onDestroy can see it; onDestroy leaves the loader alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				// Returning here means the error path below runs only on bad input or an I/O
				// failure.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first so broadcasts built right after read the new value. commit writes
		// synchronously, so the value is stored before any broadcast that follows.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev628627.app651385.Radio184986.PlaylistManager",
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
	 * Every failure goes out as the one ERROR action. Receivers tell cases apart by the STATUS
	 * extra, plus the filename for load and save or the playlist id for expand when these are
	 * given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}
}
