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
 * IntentService that loads, expands and saves a playlist one request at a time on its worker
 * thread. Each status change is persisted, and results are announced by broadcast.
 */
public class Radio184977_PlaylistManager extends IntentService
{
	// Whether the service has been cancelled
	private volatile boolean cancelled;

	// Playlist loader
	private volatile Playlist.PlaylistFile loader;

	// Playlist expander
	private volatile Playlist.PlaylistBuilder expander;

	// Playlist manager status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives each service instance. LOAD and EXPAND replace it, and SAVE
	 * and EXPAND read it.
	 */
	static private Playlist currentPlaylist;

	public Radio184977_PlaylistManager()
	{
	    super("Radio184977_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loads and is fresh, and the status then says why. A maxAge of
	 * zero or less turns off the staleness check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		// Build a playlist loader
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// Ensure the file must be less than maxAge milliseconds old (else stale)
				long now = System.currentTimeMillis();

				// Load the playlist from a file, if available
				loader.load(this, filename);
				// A cancelled load returns null without changing the status, so it stays as the
				// caller set it (LOADING); a failed load sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Check if data is stale
					long age = now - loader.lastModified;
					// With maxAge 86400000 and a file modified 25 h ago, age is 90000000, so the
					// file is STALE. A modification time in the future (negative age) is stale
					// too.
					if (maxAge > 0 && (age < 0 || age > maxAge)) 
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// A missing file only sets a status here; the caller reports it in its
				// PLAYLIST_NOT_LOADED broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the status last persisted by setStatus, possibly from an earlier service run; UNKNOWN
	 * when nothing is stored.
	 */
	static PlaylistStatus readStatus (ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Read the stored status, if any
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager", Context.MODE_PRIVATE);
		// A stored name that is not a PlaylistStatus constant makes valueOf throw.
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails with ERROR_SAVING and an error broadcast.
	 * Success gives SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Build a playlist manipulator and save the playlist to a file
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
				return;

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast a message to indicate the playlist has been saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// Reached only when save threw an IOException.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the shared preferences in step so the static readers see the same
	 * status. commit() writes synchronously, so the value is stored before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		// Create a SharedPreferences editor
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the current status field, so the failure status must be set
	 * before this is called.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast message to indicate an error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as saving too, since an expand can end in a save.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * While SAVING the loader is left alone so the write can finish; load and expand are told to
	 * stop.
	 */
	@Override
	public void onDestroy()
	{
		// If a loader is available, tell it to cancel the current load
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isRunning() || loader.isPending())
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		
		// If an expander is available, tell it to cancel
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
			
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
    	if (intent == null)
			return;

		// Check what we are to do
		String action = intent.getAction();
		if ("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.action.LOAD".equals(action))
		{
			// Announce that we are switching to a Loading status
			setStatus(PlaylistStatus.LOADING);

			// Get the extra data being passed (filename to load and maximum file age)
			String filename = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");
			// The default of 86400000 ms is 24 hours.
			long maxAge = intent.getLongExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			// Are we passed valid data?
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				Playlist playlist = loadPlaylist(filename, maxAge);
				// onStartCommand can set these while loading runs, so cancellation is checked
				// after loadPlaylist returns.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						// Broadcast message to indicate the playlist has been loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers can read it through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Broadcast message to indicate the playlist could not be loaded
					Intent broadcastIntent = new Intent();
					// STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.setAction("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			}
		}
		else if ("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.action.EXPAND".equals(action))
		{
			// Announce that we are switching to a EXPANDING status
			setStatus(PlaylistStatus.EXPANDING);

			// Get the raw data requested
			Playlist playlistRaw = currentPlaylist;
			// EXPAND works on whatever LOAD last stored; if nothing is stored, it reports
			// ERROR_EXPANDING with no id.
			if (playlistRaw == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else
			{
				String id = playlistRaw.id;
				// Missing ids default to 0, which is not a valid resource id, so getStringArray
				// throws for it.
				int filesId = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then rejects it.
				boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist playlistExpanded = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistRaw.id);
					return;
				}
				else
				{
					// Read stringArrays from resources. Failure is not checked until later
					Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistBuilder(playlistRaw.id, playlistRaw.title);
						if (expander != null)
						{
							// Get resources
							String [] files = resources.getStringArray(filesId);
							String [] titles = resources.getStringArray(titlesId);
							String [] descriptions = resources.getStringArray(descriptionsId);
							String [] trackTypes = resources.getStringArray(trackTypesId);

							// Initialise playlist information, to match raw data
							Playlist.PlaylistBuilder builder = expander;
							builder.creator = playlistRaw.creator;
							builder.info = playlistRaw.info;
							builder.annotation = playlistRaw.annotation;
							builder.image = playlistRaw.image;

							// Expand the playlist
							playlistExpanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during the build is reported as cancelled even if build() returned a
				// playlist.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);				
				}
				else if (playlistExpanded == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);				
				}
				else
				{
					// The save runs after the EXPANDED broadcast, so the stored status then moves
					// on to SAVING and SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					if (playlistExpanded != null)
					{
						// Broadcast message to indicate the playlist has been expanded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers and a later SAVE see the
						// expanded playlist.
						currentPlaylist = playlistExpanded;
						broadcastIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
						sendBroadcast(broadcastIntent);
					}

					// Save the expanded playlist, if requested
				    if (save)
				    	savePlaylist(playlistExpanded, filename);
				}
			}
		}
		else if ("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.action.SAVE".equals(action))
		{
			// Announce that we are switching to a SAVING status
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever LOAD or EXPAND last stored; null fails inside savePlaylist.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);				
		}	
		else if ("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.action.CANCEL".equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
	 * request is still in onHandleIntent. The intent is still passed on to the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Is this an intent to cancel?
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;

				if (expander != null)
					expander.cancel();

				// Stop the service
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
