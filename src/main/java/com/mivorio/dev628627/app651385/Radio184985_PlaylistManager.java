package com.mivorio.dev628627.app651385;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Load/parse playlist in background.
public class Radio184985_PlaylistManager extends IntentService
{
	/*
	 * Defined Actions.
	 * 
	 */
	public static final String ACTION_LOAD =
		"com.mivorio.dev628627.app651385.Radio184985.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
		"com.mivorio.dev628627.app651385.Radio184985.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
		"com.mivorio.dev628627.app651385.Radio184985.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
		"com.mivorio.dev628627.app651385.Radio184985.PlaylistManager.action.CANCEL";

	/*
	 * Defined Extra Fields.
	 * 
	 */
	// Playlist file to load.
	public static final String EXTRA_FILENAME =
		"com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Status record.
	public static final String EXTRA_STATUS =
		"com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS";
	// Custom expansions.
	public static final String EXTRA_FILES_RES_ID = 
		"com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev628627.app651385.PlaylistManager.extra.PLAYLIST_ID";
	// Save playlist after expanding.
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 * Defined Broadcasts.
	 * 
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev628627.app651385.Radio184985.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev628627.app651385.Radio184985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev628627.app651385.Radio184985.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// Playlist saved to file.
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev628627.app651385.Radio184985.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// General error broadcast.
	public static final String BROADCAST_ERROR =
		"com.mivorio.dev628627.app651385.Radio184985.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the SharedPreferences file (mode 0, private) that holds the last status, so
	 * readStatus can see it from any context, even when this service is not running.
	 */
	private static final String PREFS_FILE =
		"com.mivorio.dev628627.app651385.Radio184985.PlaylistManager";

	/*
	 * The playlist currently loaded into memory.
	 * 
	 */
	private static Playlist currentPlaylist = null;

	/*
	 * PlaylistFile instance currently loading or saving the playlist.
	 * 
	 */
	private volatile Playlist.PlaylistFile playlistLoader;

	/*
	 * PlaylistBuilder instance currently expanding the playlist.
	 * 
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/*
	 * Cancelled flag.
	 * 
	 */
	private volatile boolean cancelled;

	/*
	 * Record of playlist status.
	 * 
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/*
	 * Return current playlist.
	 * 
	 */
	static Playlist getPlaylist()
	{
		// Static, so the playlist outlives service instances and can be read by other components
		// in the same process.
		return currentPlaylist;
	}

	/*
	 * Set current playlist.
	 * 
	 */
	static void setPlaylist(final Playlist pl)
	{
		currentPlaylist = pl;
	}

	public Radio184985_PlaylistManager()
	{
		// IntentService uses this name for its worker thread; each intent is handled there, one at
		// a time.
		super("Radio184985_PlaylistManager");
	}

	/*
	 * Load and parse the playlist.
	 * 
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist pl = null;
		// Kept in a volatile field so onStartCommand and onDestroy can cancel it from another
		// thread while load() runs.
		playlistLoader = new Playlist.PlaylistFile();
		if(playlistLoader == null)
		{
			return pl;
		}
		try
		{
			// Time taken before loading, so the age is measured from when the load began.
			final long loadTimeMillis =
				System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if(playlistLoader.isCancelled())
			{
				return pl;
			}
			if(!playlistLoader.isFailed())
			{
				// Example: with the default max age of 86400000 ms (24 h), a file modified 25 h
				// earlier has age 90000000 ms. That is over the limit, so it is STALE and null is
				// returned. A negative age (modified time in the future) is also STALE. A max age
				// of 0 or less turns the check off.
				final long ageMillis =
					loadTimeMillis - playlistLoader.lastModified;
				if(maxAgeMillis > 0L
					&& (ageMillis < 0L || ageMillis > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					pl = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch(final FileNotFoundException fnfx)
		{
			// Returns null; the caller then sends PLAYLIST_NOT_LOADED carrying this status.
			setStatus(PlaylistStatus.NOT_FOUND);
			// Handled by the calling routine.
		}
		catch(final IOException iox)
		{
			iox.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}

	/*
	 * Read the playlist status.
	 * 
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx)
	{
		// UNKNOWN when no status was ever stored. valueOf throws if the stored text is not a
		// PlaylistStatus name.
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp =
			ctx.getSharedPreferences(
				PREFS_FILE, MODE_PRIVATE);
		if(sp != null && sp.contains("STATUS"))
		{
			st =
				PlaylistStatus
					.valueOf(sp.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
		}
		return st;
	}

	/*
	 * Save the currently loaded playlist as a file.
	 * 
	 */
	private void savePlaylist(final Playlist pl, final String filename)
	{
		// A null playlist or an empty filename fails at once with ERROR_SAVING. The error
		// broadcast may then carry no filename.
		if(pl == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy does not cancel the loader.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistFile(pl);
		if(playlistLoader == null)
		{
			return;
		}
		try
		{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// send a broadcast that the playlist is saved
			final Intent bc = new Intent();
			bc.setAction(BROADCAST_PLAYLIST_SAVED);
			bc.addCategory(Intent.CATEGORY_DEFAULT);
			bc.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(bc);
		}
		catch(final IOException iox)
		{
			iox.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/*
	 * Store the latest playlist status.
	 * 
	 */
	private void setStatus(final PlaylistStatus st)
	{
		// The status is kept in memory for broadcasts and written with commit(), which writes
		// synchronously, so readStatus agrees with it before any broadcast that follows.
		status = st;
		final SharedPreferences sp =
			getSharedPreferences(
				PREFS_FILE, MODE_PRIVATE);
		if(sp == null)
		{
			return;
		}
		final SharedPreferences.Editor spe =
			sp.edit();
		if(spe == null)
		{
			return;
		}
		spe.putString("STATUS", st.name());
		spe.commit();
	}

	/*
	 * Send an error broadcast. Must be called after setting the status.
	 * 
	 */
	private void broadcastError(final String filename,
		final String expandPlaylistId)
	{
		final Intent bc = new Intent();
		bc.setAction(BROADCAST_ERROR);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		// the playlist manager status
		bc.putExtra(EXTRA_STATUS, status.name());
		// Both extras are optional; receivers must allow for either one being absent.
		if(filename != null)
		{
			// the playlist file where a load or save operation failed
			bc.putExtra(EXTRA_FILENAME, filename);
		}
		if(expandPlaylistId != null)
		{
			// the id of a playlist where expansion failed
			bc.putExtra(EXTRA_PLAYLIST_ID, expandPlaylistId);
		}
		sendBroadcast(bc);
	}

	/*
	 * Convenience methods.
	 * 
	 */
	static boolean isExpanding(final ContextWrapper ctx)
	{
		// These read the stored status, not the in-memory field, so they work without a running
		// service.
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus st =
			readStatus(ctx);
		return st == PlaylistStatus.LOADING
			|| st == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus st =
			readStatus(ctx);
		return st == PlaylistStatus.SAVING
			|| st == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// cancel any loading
		if(status != PlaylistStatus.SAVING && playlistLoader != null
			&& (playlistLoader.isRunning() || playlistLoader.isPending()))
		{
			// Cancelling a loader means setting its state to CANCELLED.
			playlistLoader.state =
				Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		// cancel any expanding
		if(playlistExpander != null
			&& (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			// Also cancels an expander that has not started yet.
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			/*
			 * Load
			 * 
			 */
			if(ACTION_LOAD.equals(action))
			{
				// Signal we are loading or expanding.
				setStatus(PlaylistStatus.LOADING);

				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is 86400000 ms, which is 24 hours.
				final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Parse the playlist file and create a playlist record.

					final Playlist pl =
						loadPlaylist(filename, maxAgeMillis);

					// A cancel from onStartCommand or on either worker overrides the load result.
					// Neither LOADED nor NOT_LOADED is sent.
					if(cancelled
						|| (playlistLoader != null && playlistLoader
							.isCancelled())
						|| (playlistExpander != null && playlistExpander
							.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// Check the playlist.
					if(pl == null)
					{
						// playlist failed to load
						final Intent bc = new Intent();
						bc.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bc.addCategory(Intent.CATEGORY_DEFAULT);
						// The status (STALE, NOT_FOUND or ERROR_LOADING) lets receivers tell why
						// loading failed.
						bc.putExtra(EXTRA_STATUS, status.name());
						bc.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bc);
					}
					else if(pl != null)
					{
						// send a broadcast that the playlist is loaded
						final Intent bc = new Intent();
						bc.setAction(BROADCAST_PLAYLIST_LOADED);
						bc.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers calling getPlaylist() see the new
						// playlist. It is replaced only when a load succeeds.
						currentPlaylist = pl;
						bc.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bc);
					}
				}
			}
			/*
			 * Expand
			 * 
			 */
			else if(ACTION_EXPAND.equals(action))
			{
				// Signal we are loading or expanding.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist pl =
					currentPlaylist;
				if(pl != null)
				{
					final String plId = pl.id;

					// Check whether we have a custom list.
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// Only save if we have a filename.
					final boolean saveExpandedPlaylist =
						(("".equals(filename)) ? false
							: intent
								.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false));

					Playlist expandedPlaylist = null;
					// A cancel that arrives before expansion starts skips the expander entirely.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else if(pl != null)
					{
						final Resources r =
							this.getResources();
						if(r != null)
						{
							// Kept in a volatile field so onStartCommand and onDestroy can cancel
							// it while addTracks() runs.
							playlistExpander = new Playlist.PlaylistBuilder(
								pl.id, pl.title);
							if(playlistExpander != null)
							{
								// Pass in custom expansions as well as from
								// playlist settings.
								final String[] files =
									r.getStringArray(filesResId);
								final String[] titles =
									r.getStringArray(titlesResId);
								final String[] descriptions =
									r.getStringArray(descriptionsResId);
								final String[] trackTypes =
									r.getStringArray(trackTypesResId);
								// The playlist's own settings are copied in before expanding, and
								// used together with the resource arrays.
								playlistExpander.creator = pl.creator;
								playlistExpander.info = pl.info;
								playlistExpander.annotation = pl.annotation;
								playlistExpander.image = pl.image;
								expandedPlaylist =
									playlistExpander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Was the playlist expanding cancelled?
					if(playlistExpander != null
						&& playlistExpander.isCancelled())
					{
						// Cancellation wins even when expansion returned a playlist. That result
						// is dropped and currentPlaylist is left unchanged.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
						return;
					}
					// Are we broadcasting a playlist?
					else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if(expandedPlaylist != null)
						{
							// Send a broadcast that the playlist is expanded.
							final Intent bc = new Intent();
							bc.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers read the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							bc.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
							sendBroadcast(bc);
						}
						// Save the expanded playlist.
						if(saveExpandedPlaylist)
						{
							// The status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							// The expanded broadcast has already been sent.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					// Expansion produced no playlist.
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				}
				else
				{
					// No playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			/*
			 * Save
			 * 
			 */
			else if(ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no playlist or no
				// filename.
				setStatus(PlaylistStatus.SAVING);

				final String name =
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, name);
			}
			/*
			 * Cancelled
			 * 
			 */
			else if(ACTION_CANCEL.equals(action))
			{
				/*
				 * Handled in onStartCommand().
				 * 
				 */
			}
		}
	}

	/**
	 * Runs on the main thread, not the worker. A cancel therefore takes effect while the current
	 * intent is still being handled, rather than waiting behind it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
		final int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_CANCEL.equals(action))
			{
				// The flag belongs to this instance; a new service instance starts uncancelled.
				cancelled = true;
				// Signal the loading process to stop.
				if(playlistLoader != null)
				{
					playlistLoader.state =
						Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Stop the service.
				stopSelf();
			}
		}
		// The cancel intent is still queued to the worker, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
