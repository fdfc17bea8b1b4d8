/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and keeps the
 * result in a static field that the rest of the app reads. Outcomes are reported through
 * broadcasts. Each step records a status in memory and in private SharedPreferences, so the static
 * helpers can report progress without the service. A cancel request is caught in onStartCommand on
 * the main thread. It sets a flag and marks the current file or builder task cancelled, and the
 * worker checks this after loading and around expanding. Expanding builds a new playlist from four
 * string-array resources and can chain a save.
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

public class Radio184979_PlaylistManager extends IntentService {
	/**
	 * Static, so every service instance and static caller shares it. Expand and save read it as
	 * their input. It is replaced only by a successful load, a successful expand or
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Name of the private preferences file that keeps the last status under STATE_STATUS, so the
	 * status outlives the service instance that wrote it.
	 */
	private static final String PREFS_PENDING_OPERATION = "com.mivorio.dev628627.app651385.Radio184979.PlaylistManager";
	private static final String STATE_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = "com.mivorio.dev628627.app651385.Radio184979.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev628627.app651385.Radio184979.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev628627.app651385.Radio184979.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev628627.app651385.Radio184979.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app651385.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev628627.app651385.Radio184979.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app651385.Radio184979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app651385.Radio184979.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev628627.app651385.Radio184979.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev628627.app651385.Radio184979.PlaylistManager.broadcast.ERROR";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The builder and file task in progress are kept here so the main-thread cancel path can reach
	 * them.
	 */
	private volatile Playlist.PlaylistBuilder expandTask;
	private volatile Playlist.PlaylistFile ioTask;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so a later load or expand in the
	 * same instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public Radio184979_PlaylistManager() {
		super("Radio184979_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save is left to finish writing; only a load or an idle file task is marked cancelled
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING && ioTask != null
				&& (ioTask.isRunning() || ioTask.isPending())) {
			ioTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it returns the name last
	 * written by setStatus.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus thisStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
			context.getSharedPreferences(PREFS_PENDING_OPERATION, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATE_STATUS)) {
			thisStatus = PlaylistStatus.valueOf(prefs.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return thisStatus;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				
				// A null filename adds no filename extra to the error broadcast.
				if (filename == null || "".equals(filename)) {	// Oops! No filename provided
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Load task
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Test for cancellation
				if (cancelled || (ioTask != null && ioTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
					// Any of the three cancellation sources wins, even if the load returned a
					// playlist, and currentPlaylist is then left as it was.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					// OK
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The playlist is stored before the broadcast is sent, so receivers that
						// call getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// Couldn't load it - signal "not loaded" and let the UI decide what to do
					
					// Broadcast signal that the worker is done for this time
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The static playlist is snapshotted so that a concurrent setCurrentPlaylist
				// cannot swap it partway through the expand.
				final Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four array ids are expected in the intent; a missing extra reads as 0,
					// which is not a valid resource id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces no save. A null filename still honours the extra,
					// and savePlaylist then ends in ERROR_SAVING with no filename extra.
					final boolean saveAfterExpanding = ("".equals(filename)) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						// Expand it
						final Resources resources = getResources();
						
						if (resources != null) {
							// The builder starts from the old id and title, and the metadata
							// copied below carries over too, so only the tracks come from the
							// resources.
							expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							
							if (expandTask != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
								
								expandTask.creator = playlist.creator;
								expandTask.info = playlist.info;
								expandTask.annotation = playlist.annotation;
								expandTask.image = playlist.image;
								
								// The four arrays are passed side by side to addTracks.
								newPlaylist = expandTask.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					
					// The builder's cancelled state is checked after build returns, so a cancel
					// arriving during addTracks is reported as CANCELLED_EXPANDING whatever build
					// produced.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// Expanded OK
						setStatus(PlaylistStatus.EXPANDED);
						
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// As with load, the playlist is stored before the broadcast.
							currentPlaylist = newPlaylist;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							// The save runs after EXPANDED is broadcast, so the status moves on to
							// SAVING and then to SAVED or ERROR_SAVING, each with its own
							// broadcast.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. A null current playlist or a missing filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				return;	// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread for each start request before the intent is queued. A CANCEL
	 * therefore reaches the running worker at once instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (ioTask != null) {
					ioTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				
				if (expandTask != null) {
					expandTask.cancel();
				}
				
				// onDestroy then repeats the cancellation for any task still running or pending.
				stopSelf();
			}
		}
		
		// CANCEL intents are also handed to super and queued, where onHandleIntent returns without
		// acting.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * These helpers read the persisted status, not the instance field. The value is replaced only
	 * by the next setStatus, so it can outlast the service that wrote it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		
		// A new file task is created for each load so that a cancel reaches the current one.
		ioTask = new Playlist.PlaylistFile();
		if (ioTask == null) return null;
		
		try {
			// The time is taken before load, so time spent opening does not count toward the age.
			final long now = System.currentTimeMillis();
			
			ioTask.load(this, filename);
			
			// If the task was cancelled, no status is set here; the status stays LOADING and the
			// caller's cancellation check reports CANCELLED_LOADING.
			if (!ioTask.isCancelled() && !ioTask.isFailed()) {
				final long age = now - ioTask.lastModified;
				
				// Example: with a maxAge of 86400000 and a file modified 25 hours ago, age is
				// 90000000, which is over the limit, so the status is STALE and null is returned.
				// A negative age, meaning a file dated in the future, is also stale. A maxAge of 0
				// or less turns the check off.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// Expired
					setStatus(PlaylistStatus.STALE);
				} else {
					// OK
					playlist = ioTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} else if (ioTask.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, a null filename or an empty filename skips the save and drops to the
		// ERROR_SAVING path below.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			// Save it
			setStatus(PlaylistStatus.SAVING);
			
			ioTask = new Playlist.PlaylistFile(playlist);
			if (ioTask == null) return;
			
			try {
				// An IOException from save falls through to the error broadcast below.
				ioTask.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				
				// Returning here skips the error reporting that follows.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status extra is taken from the current status field, so callers set the status first.
	 * Null arguments are left out of the extras.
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

	/**
	 * commit writes synchronously, so a static is* helper called right after this sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs =
			getSharedPreferences(PREFS_PENDING_OPERATION, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			
			if (edit != null) {
				edit.putString(Radio184979_PlaylistManager.STATE_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}
}
