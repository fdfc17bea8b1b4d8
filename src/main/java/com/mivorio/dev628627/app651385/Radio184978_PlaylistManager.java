/*
 * Runs the app's playlist work as an IntentService. LOAD, EXPAND and SAVE intents are handled one
 * at a time on the worker thread in onHandleIntent. CANCEL is acted on at once in onStartCommand,
 * which sets flags that the worker checks. Every step records a PlaylistStatus through setStatus,
 * which stores it in shared preferences for readStatus and the is… helpers, and every outcome goes
 * out as a broadcast. The static currentPlaylist links the tasks: LOAD and EXPAND replace it,
 * while EXPAND and SAVE read it, so a load or setCurrentPlaylist must set it before those intents
 * are sent.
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
 * Background service that loads, expands, saves and cancels the playlist.
 * The outcome of each task is persisted as a status in the shared preferences
 * and reported to the application through broadcasts.
 */
public class Radio184978_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives a single service instance within the process. It is replaced before
	 * the LOADED and EXPANDED broadcasts go out, so receivers calling getCurrentPlaylist see the
	 * new playlist.
	 */
	private static Playlist currentPlaylist; // for access by Radio184978
	/**
	 * These volatile fields are written on the worker thread and read or changed by onStartCommand
	 * and onDestroy on the main thread, so a cancel can reach the file or builder in use.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL request; LOAD and EXPAND check it and report a cancellation instead of a
	 * result.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; its name goes into the error and
	 * not-loaded broadcasts, and onDestroy reads it so a save in progress is not marked cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio184978_PlaylistManager()
	{
		super("Radio184978_PlaylistManager");
	}

	/**
	 * Returns the playlist most recently loaded/expanded.
	 * 
	 * @return null if there isn't one, otherwise non-null.
	 */
	static Playlist getCurrentPlaylist()
	{
    	return currentPlaylist;
	}

	// loads:
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
    	Playlist playlist = null;
    	
    	// Stored in the field before loading, so a CANCEL that arrives meanwhile can mark this
    	// file cancelled.
    	playlistFile = new Playlist.PlaylistFile();
    	if(playlistFile != null){
        	try
        	{
        		// Taken before load() so the time spent opening does not add to the file's age.
        		long evalTime  = System.currentTimeMillis();  // timestamp used to evaluate staleness
        		
        		playlistFile.load(this, filename);
       			// If the file failed, ERROR_LOADING is set here. If it was cancelled, no status is
       			// set here and null is returned, so the status stays LOADING unless the caller overrides it.
       			if(playlistFile.isFailed()){
       				setStatus(PlaylistStatus.ERROR_LOADING);
       			}
       			if(!playlistFile.isCancelled() && !playlistFile.isFailed()){
        			long age = evalTime - playlistFile.lastModified;
        			// A modification time later than evalTime gives a negative age and also counts
        			// as stale. Example with the default of 86,400,000 ms: a file modified 25
        			// hours ago has an age of 90,000,000 and is STALE, while one modified 2 hours
        			// ago (7,200,000) is FRESH.
        			if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)){
        				setStatus(PlaylistStatus.STALE);
        			}else{
        				playlist = playlistFile.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        			}        			
        		}
        	}
        	catch(FileNotFoundException fnfx)
        	{
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch(IOException iox)
        	{
        		iox.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	} 
    		
    	}
    	return playlist;
	}

	/**
	 * Retrieves the last status the manager stored in its shared preferences.
	 * 
	 * @return SharedPrefs value, or UNKNOWN if that's not present.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		
		// Uses the same preferences file and STATUS key that setStatus writes, so the value is the
		// last one stored, whether or not the service is still running.
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev628627.app651385.Radio184978.PlaylistManager",
			Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")){
			String statStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			stat = PlaylistStatus.valueOf(statStr);
		}
		return stat;
	}

	static void setCurrentPlaylist(Playlist plist)
	{
		currentPlaylist = plist;
	}

	// saves:
	private void savePlaylist(Playlist source, String filename)
	{
		if(source != null && filename != null && !"".equals(filename)){
			// While the status is SAVING, onDestroy does not mark playlistFile cancelled.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(source);
			if(playlistFile != null){
        		try
            	{
        			playlistFile.save(this, filename);
            		setStatus(PlaylistStatus.SAVED);
            		Intent broadcast = new Intent();
            		broadcast.setAction("com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.broadcast.PLAYLIST_SAVED");
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		broadcast.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
            		sendBroadcast(broadcast);

            		return;
            	}
            	catch(IOException ioex)
            	{
            		ioex.printStackTrace();
            	}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Records the status and persists it in the shared preferences, so that
	 * other components can read it with readStatus().
	 * 
	 * @param newStatus the new status
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app651385.Radio184978.PlaylistManager",
			Context.MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null){
				ed.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// sees the new value.
				ed.commit();
			}
		}
	}
	
	/**
	 * Sends the ERROR broadcast with the current status name, so each caller sets the specific
	 * failure status first; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS", status.name());
		if(filename != null){
			broadcast.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null){
			broadcast.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
		
	}
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus stat = readStatus(ctx);
		return stat == PlaylistStatus.LOADING
			 || stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus stat = readStatus(ctx);
		return stat == PlaylistStatus.SAVING
			 || stat == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * Runs on a normal stop and also after the CANCEL path calls stopSelf, so it repeats the
	 * cancellation of any unfinished file or builder.
	 */
	@Override
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING){
			// DON'T cancel the playlist file if the PlaylistManager is saving one to disk.
			if(playlistFile != null){
				// Only a file still pending or running is marked cancelled. A finished or failed
				// load keeps its state.
				if(playlistFile.isRunning() || playlistFile.isPending()){
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}			
			}
		}
		if(expander != null){
			if(expander.isPending() || expander.isRunning()){
				expander.cancel();
			}			
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action
	 * string; an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null){
			return;
		}
		String action = intent.getAction();

		if("com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.action.LOAD".equals(action)){
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");
			// The default maximum age is 1000*60*60*24 = 86,400,000 ms, one day; the product fits
			// in an int before it is widened to long.
			long maxAge = intent.getLongExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
			if(filename == null || "".equals(filename)){
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}else{
				Playlist pl = loadPlaylist(filename, maxAge);
				// if the request has been cancelled, don't continue...
				if(cancelled 
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}else if(pl == null){
            		Intent noBroadcast = new Intent();
            		noBroadcast.setAction("com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            		noBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		noBroadcast.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS", status.name());
            		noBroadcast.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
            		sendBroadcast(noBroadcast);
				}else if(pl != null){
            		Intent broadcast = new Intent();
            		broadcast.setAction("com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.broadcast.PLAYLIST_LOADED");
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		currentPlaylist = pl;
            		broadcast.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", filename);
            		sendBroadcast(broadcast);
				}
			}
		}else if("com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.action.EXPAND".equals(action)){ 
			setStatus(PlaylistStatus.EXPANDING);
			Playlist pl = null;
			// caller should already have set this to the Playlist object to expand:
			Playlist source = currentPlaylist;
			String sourceId = "";
			if(source != null){
				sourceId = source.id;
				int filesResId = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");
				// Saving after expansion needs the SAVE_AFTER_EXPANDING extra and a filename other
				// than the empty string.
				boolean savePostExpansion = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if(cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
				}else if(source != null){
					Resources rcs = getResources();
					if(rcs != null){
						// The builder goes into the field before tracks are added, so a CANCEL can
						// call expander.cancel() while it works; the source's creator, info,
						// annotation and image are copied across unchanged.
						expander = new Playlist.PlaylistBuilder(source.id, source.title);
						if(expander != null){
							String[] files = rcs.getStringArray(filesResId);
    						String[] titles = rcs.getStringArray(titlesResId);
    						String[] descs = rcs.getStringArray(descriptionsResId);
    						String[] types = rcs.getStringArray(trackTypesResId);
    						expander.creator = source.creator;
    						expander.info = source.info;
    						expander.annotation = source.annotation;
    						expander.image = source.image;
    						pl = expander.addTracks(files, titles, descs, types).build();
						}
					}
				}
				if(status == PlaylistStatus.CANCELLED_EXPANDING){
					// Already reported when the cancel was seen before expansion began.
				}else if(expander != null && expander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceId);
				}else if(pl != null){
					setStatus(PlaylistStatus.EXPANDED);
					if(pl != null){
	            		Intent broadcast = new Intent();
	            		broadcast.setAction("com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            		currentPlaylist = pl;
	            		broadcast.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.PLAYLIST_ID", pl.id);
	            		sendBroadcast(broadcast);
		            	// The save runs after the EXPANDED broadcast, so the status then moves on
		            	// to SAVING and then to SAVED or ERROR_SAVING.
		            	if(savePostExpansion){
		            		savePlaylist(pl, filename);
		            	}
					}
				}else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourceId);
				}
			}else{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
        }else if("com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.action.SAVE".equals(action)){
        	// savePlaylist sets SAVING again and turns a null currentPlaylist or a missing
        	// filename into ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
			
		}else if("com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.action.CANCEL".equals(action)){
			// Cancellation is handled directly in onStartCommand.
		}
	}

	// Cancel requests are acted on here at once instead of waiting in the queue.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so it reaches a LOAD or EXPAND that
		// is already running; stopSelf then ends the service, and the CANCEL intent is still
		// passed on to super.
		if(intent != null && "com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.action.CANCEL".equals(intent.getAction())){
			cancelled = true;
			if(playlistFile != null){
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if(expander != null){
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
