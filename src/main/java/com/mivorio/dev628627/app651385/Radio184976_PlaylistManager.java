/*
 * Background service that loads a playlist file, expands the current playlist from string-array
 * resources, or saves it, one queued intent at a time on the IntentService worker thread. Each
 * step writes a PlaylistStatus to a field and to private SharedPreferences, so the static
 * isLoading, isExpanding, isSaving and readStatus checks work without a service instance. Results
 * go out as broadcasts, and a loaded or expanded playlist is kept in the static currentPlaylist
 * that EXPAND and SAVE read. A CANCEL intent is acted on in onStartCommand by flagging the
 * service, the loader and the expander.
 */
package com.mivorio.dev628627.app651385;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio184976_PlaylistManager extends IntentService
{
	/**
	 * Set by a CANCEL in onStartCommand, which runs on the main thread while onHandleIntent runs
	 * on the worker thread; volatile makes the write visible to the worker.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status given to setStatus; broadcastError and onDestroy read it, and the same name is
	 * persisted under STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader from the latest load or save, kept so onStartCommand and onDestroy can mark it
	 * CANCELLED.
	 */
	private volatile com.mivorio.dev628627.app651385.Playlist.PlaylistFile playlistLoader;
	/**
	 * Builder from the latest expansion, kept so a CANCEL or onDestroy can cancel it while it
	 * runs.
	 */
	private volatile com.mivorio.dev628627.app651385.Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Shared by every instance of the service; LOAD, EXPAND and setCurrentPlaylist replace it,
	 * while EXPAND and SAVE read it.
	 */
	private static com.mivorio.dev628627.app651385.Playlist currentPlaylist;
	
	public Radio184976_PlaylistManager()
	{
		super("Radio184976_PlaylistManager");
	}
	
	static com.mivorio.dev628627.app651385.Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Reads the playlist file and returns it only when it is FRESH; otherwise returns null with
	 * the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the loader
	 * reports cancellation.
	 */
	private com.mivorio.dev628627.app651385.Playlist loadPlaylist(String filename, long maxAge)
	{
		playlistLoader = new com.mivorio.dev628627.app651385.Playlist.PlaylistFile();
		com.mivorio.dev628627.app651385.Playlist playlist = null;
		if (playlistLoader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// The file is read only when the loader reports neither cancelled nor failed after
				// load.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long age = now - playlistLoader.lastModified;
					// Example: maxAge 86,400,000 and a file modified 90,000,000 ms before now
					// gives STALE; a modification time after now (negative age) is STALE too, and
					// a maxAge of 0 or less skips the age check.
					if (maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else
					{					
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (!playlistLoader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException ex)
			{
				// Reached for FileNotFoundException, which has to be caught ahead of its
				// superclass IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so callers without the service instance can see it; UNKNOWN when
	 * nothing was stored.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains("STATUS"))
				s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return s;
	}
	
	static void setCurrentPlaylist(com.mivorio.dev628627.app651385.Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	/**
	 * Writes the playlist to the file and broadcasts PLAYLIST_SAVED; a null playlist, a null or
	 * empty filename, or an IOException ends in ERROR_SAVING and an ERROR broadcast instead.
	 */
	private void savePlaylist(com.mivorio.dev628627.app651385.Playlist pl, String filename)
	{
		boolean broadcastNotice = false;
		if (pl != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Set true before the write and reset only on IOException, so it ends false for bad
			// arguments or a failed save.
			broadcastNotice = true;
			playlistLoader = new com.mivorio.dev628627.app651385.Playlist.PlaylistFile(pl);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				broadcastNotice = false;
			}
		}
		if (!broadcastNotice)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field and persists the name under STATUS with commit, which writes
	 * synchronously, so a readStatus after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		android.content.SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Sends an ERROR broadcast with the current status field, so callers set the status first; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}
	
	// is a playlist being expanded currently
	static boolean isExpanding(android.content.ContextWrapper context)
	{
		if (readStatus(context) == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}
	
	// is a playlist being loaded currently
	static boolean isLoading(android.content.ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		// EXPANDING counts as loading here, as well as LOADING.
		switch (s)
		{
			case EXPANDING: // fall through
			case LOADING:
				return true;
			default:
				break;
		}
		return false;
	}
	
	// is a playlist being saved currently
	static boolean isSaving(android.content.ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		// EXPANDING also counts as saving.
		switch (s)
		{
			case EXPANDING: // fall through
			case SAVING:
				return true;
			default:
				break;
		}
		return false;
	}
	
	@Override public void onCreate()
	{
		super.onCreate();
	}
	
	@Override public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING) // a save in progress is not cancelled
		{
			// A running or pending loader is marked CANCELLED unless a save is under way; the
			// expander is cancelled in either case.
			if (playlistLoader != null)
				if (playlistLoader.isRunning() || playlistLoader.isPending())
					playlistLoader.state = com.mivorio.dev628627.app651385.Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (playlistExpander != null)
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Handles LOAD, EXPAND and SAVE on the worker thread; CANCEL, unknown actions and a null
	 * intent do nothing here.
	 */
	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");
				// Default maxAge is 3,600,000 × 24 = 86,400,000 ms, one day; the product fits in
				// an int.
				long maxAge = intent.getLongExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS", 3600000 * 24);
				if (filename != null && !"".equals(filename))
				{
					boolean loaded = false;
					com.mivorio.dev628627.app651385.Playlist pl = loadPlaylist(filename, maxAge);
					// A CANCEL, a cancelled loader, or a cancelled expander yields
					// CANCELLED_LOADING instead of a result.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (pl != null)
						{
							loaded = true;
							if (pl != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is assigned before the broadcast, so receivers
								// calling getCurrentPlaylist get the new playlist.
								currentPlaylist = pl;
								broadcast.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
						// A null playlist reaches this broadcast with the status loadPlaylist
						// left, such as STALE or NOT_FOUND.
						if (!loaded)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.action.EXPAND".equals(action))
			{
				// EXPAND builds a new playlist from four parallel resource string arrays, taking
				// id, title, creator, info, annotation and image from currentPlaylist; without a
				// current playlist it reports ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfter = false;
				com.mivorio.dev628627.app651385.Playlist pl = null;
				com.mivorio.dev628627.app651385.Playlist source = currentPlaylist;
				String playlistId = null;
				if (source != null)
				{
					playlistId = source.id;
					// A missing extra leaves 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so saveAfter can be true and savePlaylist
					// then ends in ERROR_SAVING.
					if (!"".equals(filename))
						saveAfter = intent.getBooleanExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (!cancelled)
					{
						// create the playlist
						if (source != null)
						{
							android.content.res.Resources res = getResources();
							if (res != null)
							{
								playlistExpander = new com.mivorio.dev628627.app651385.Playlist.PlaylistBuilder(source.id, source.title);
								if (playlistExpander != null)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									com.mivorio.dev628627.app651385.Playlist.PlaylistBuilder builder = playlistExpander;
									builder.creator = source.creator;
									builder.info = source.info;
									builder.annotation = source.annotation;
									builder.image = source.image;
									pl = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					}
					// Exactly one outcome is reported: a cancel before building, a cancel seen by
					// the builder, a built playlist, or ERROR_EXPANDING when the build gave null.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// already reported above
					}
					else if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (pl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (pl != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							broadcast.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							sendBroadcast(broadcast);
						}
						// Saving comes after the EXPANDED broadcast, so SAVING and then SAVED or
						// ERROR_SAVING replace EXPANDED in the stored status.
						if (saveAfter)
							savePlaylist(pl, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVE uses whatever currentPlaylist holds; savePlaylist sets SAVING again and
				// reports ERROR_SAVING if it is null.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.action.CANCEL".equals(action))
			{
				// do nothing
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
	 * CANCEL can flag work already in progress; the CANCEL intent is still passed on to
	 * super.onStartCommand and does nothing in onHandleIntent.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
			if ("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = com.mivorio.dev628627.app651385.Playlist.PlaylistFile.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
