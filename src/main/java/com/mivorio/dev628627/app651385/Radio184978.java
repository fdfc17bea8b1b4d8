/*
 * Drives a radio playlist screen: it gets a playlist either by building it straight from resource
 * arrays or through Radio184978_PlaylistManager, shows it in a RecyclerView, and plays it through
 * a bound AudioService. The playlist manager is started with intents and answers with broadcasts
 * that PlaylistManagerReceiver handles; the lists themselves pass through the manager's static
 * current-playlist slot. Playback state reaches the screen both from the bound service object and
 * from AudioServiceReceiver broadcasts, which drive the play/pause buttons, time text, track title
 * and a blinking time while paused. Ringtone, notification and alarm requests pass through
 * write-settings and storage permission steps, carrying their type and track index in
 * pendingPermissionType and pendingTrackIndex until a result callback uses or clears them. onStart
 * binds the service and registers the receivers, and onStop undoes both.
 */
package com.mivorio.dev628627.app651385;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio184978 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnItemContextMenuListener
	{
	/**
	 * Set in onCreate from Playlist.isExpandable and kept across recreation; when true, onRestart
	 * reloads the list and onStop saves it through the playlist manager.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or onServiceConnected plays track 0 as soon as both a playlist and
	 * the service are available, then clears the flag so playback starts only once.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set true when the activity hands over a non-configuration instance and reset to false in
	 * onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action from the options menu, or null when the menu dropped it;
	 * showProgressIndicator puts a spinner on it and hideProgressIndicator takes it off.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that a progress indicator was asked for before the refresh item existed;
	 * onCreateOptionsMenu shows it once the item is found. It is saved as
	 * StartProgressWhenActionReady.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Pending permission flow: -1 means none, 1, 2 and 3 mean ringtone, notification and alarm.
	 * The same value is used as the permission request code so onRequestPermissionsResult can map
	 * the answer back.
	 */
	private int pendingPermissionType;
	/**
	 * Track position that the pending ringtone-type request applies to, or -1 when nothing is
	 * pending.
	 */
	private int pendingTrackIndex;

	/**
	 * Static, so every instance of this screen shares one checker for isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * True while the track info dialog (dialog 2) should be shown; saved in instance state so
	 * onCreate can restore it, and cleared by the dialog's OK button or cancel.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * URL of the last live item whose status page lookup failed; isNewTrackInfo returns false for
	 * it so the next info request skips the remote fetch. Being volatile, a write made on one
	 * thread is seen by reads on others.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched, or null. When set it is saved as GettingTrackInfo, which
	 * tells onCreate a fetch was in progress and makes it load the saved playlist whatever its
	 * age.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and nulled when a result arrives.
	 */
	Cancellable trackInfoTask;
	/**
	 * Vertical scroll of the track info description, read from the dialog's scroll view in
	 * onSaveInstanceState and applied again in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	private static boolean isFirstRun = true;

	private Playlist playlist;
	private CacheDownloadHelper cacheWatcher;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; saved as
	 * StatusText and compared against the no_track string when playback stops.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * serviceBound is true once onServiceConnected ran; serviceBinding is set before each
	 * bindService call so onStart does not bind twice. onStop unbinds when either is set and
	 * clears both.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private ImageButton playButton, pauseButton, stopButton;
	private int toolbarColor;
	private int toolbarTextColor;
	private Toast toast;
	/**
	 * Each receiver field is non-null only while registered: onStart creates and registers it,
	 * onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;
	private CacheCheckTask cacheCheckTask;
	private PlayerType playerType;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheServiceBound;
	/**
	 * These flags gate both the context menu entries created in onCreateTrackContextMenu and the
	 * matching branches of onContextItemSelected; only sharing starts out allowed.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	/**
	 * -1 until onCreate fills it from AppInfo.getThemeId; it picks the app name used in share text
	 * when no track text can be built.
	 */
	int sourceId;
	private int accentColor;
	private boolean shareVisible;
	private boolean blinkVisible;
	/**
	 * Created with the activity, so posted runnables run on the thread that made the activity,
	 * which for an activity is the main thread; the track info dialogs are shown through it.
	 */
	private final Handler handler = new Handler();
	private RepeatingTask blinkRunnable;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation;
	private ServiceConnection audioConnection;
	private ServiceConnection audioCacheConnection;
	private Runnable progressRunnable;

	/**
	 * Sets every field to its idle value and builds the service connections and runnables once, so
	 * the same connection objects are used for both binding and unbinding.
	 */
	public Radio184978()
		{
		super();
		layoutManager = null;
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
		retainingInstance = false;
		showingTrackInfo = false;
		trackInfoView = null;
		lastBadHtml = null;
		cacheWatcher = null;
		playlist = null;
		currentTimeView = null;
		trackTitleView = null;
		statusText = null;
		seekBar = null;
		audioService = null;
		serviceBound = false;
		serviceBinding = false;
		audioCacheService = null;
		cacheServiceBound = false;
		ringtoneAllowed = false;
		notificationAllowed = false;
		alarmAllowed = false;
		shareAllowed = true;
		shareVisible = false;
		sourceId = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		toolbarColor = -536870913;
		toolbarTextColor = -536870913;
		blinkVisible = false;
		// On connect, the screen takes the service object, refreshes its controls, resumes
		// blinking if this playlist is paused, and then reconciles playlists with the service.
		audioConnection = new ServiceConnection()
			{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
				{
				// The service object comes out of a reference held by the binder; it may be null,
				// and every later use below checks for that.
				audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
				serviceBound = true;
				updatePlaybackUi();
				if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					startBlinking();
				if (playlist != null && audioService != null)
					{
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null && serviceList.size() != 0)
						{
						// When the service already holds a list that isSameAs this one, the
						// activity adopts the service's instance and gives it to the adapter, so
						// both sides share one current index and state. A non-empty service list
						// that is not the same is left alone.
						if (playlist.isSameAs( serviceList ))
							{
							playlist = serviceList;
							audioService.playerType = 3;
							audioService.setAutoPlay( false );
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist( serviceList );
							}
						}
					else
						{
						// An empty or missing service list is replaced by this screen's playlist
						// without starting playback.
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
						}
					if (pendingAutoPlay)
						{
						playTrack( 0 );
						pendingAutoPlay = false;
						}
					}
				}

			@Override
			public void onServiceDisconnected(ComponentName name)
				{
				serviceBound = false;
				}
			};
		audioCacheConnection = new ServiceConnection()
			{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
				{
				// The cache service is told which cache file this screen uses as soon as it
				// connects; a disconnect also drops cacheWatcher.
				audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
				cacheServiceBound = true;
				audioCacheService.switchCache( "Radio184978_cache.dat" );
				}

			@Override
			public void onServiceDisconnected(ComponentName name)
				{
				cacheServiceBound = false;
				cacheWatcher = null;
				}
			};
		// Each run flips the time text between visible and invisible, so repeated runs make it
		// blink while paused; stopBlinking stops the runs and leaves it visible.
		blinkRunnable = new RepeatingTask(new Runnable()
			{
			@Override
			public void run()
				{
				if (Radio184978.this.currentTimeView != null)
					{
					if (Radio184978.this.blinkVisible)
						Radio184978.this.currentTimeView.setVisibility( View.VISIBLE );
					else
						Radio184978.this.currentTimeView.setVisibility( View.INVISIBLE );
					Radio184978.this.blinkVisible = !Radio184978.this.blinkVisible;
					}
				}
			} );
		// Shows the service position once and reschedules itself every 1000 ms only while the
		// service reports playing, so updates stop by themselves after a pause or stop. A position
		// of -1 is shown as 0:00. It posts on the seek bar when there is one, otherwise on the
		// time view, and onStop removes it from both.
		progressRunnable = new Runnable()
			{
			@Override
			public void run()
				{
				if (audioService != null)
					{
					if (seekBar != null)
						{
						int position = audioService.getPosition();
						if (position != -1)
							{
							seekBar.setProgress( position );
							setTimeText( TimeFormatter.format( position ) );
							}
						else
							{
							seekBar.setProgress( position );
							setTimeText( "0:00" );
							}
						if (audioService.isPlaying())
							seekBar.postDelayed( progressRunnable, 1000L );
						}
					else
						{
						int position = audioService.getPosition();
						if (position != -1)
							setTimeText( TimeFormatter.format( position ) );
						else
							setTimeText( "0:00" );
						if (audioService.isPlaying())
							currentTimeView.postDelayed( progressRunnable, 1000L );
						}
					}
				}
			};
		rotation = -1;
		}

	/**
	 * Builds the share text. For example title "Song", artist "A" and year "1999" give "Song (A,
	 * 1999)". With album "B" as well, they give "Song (A, B, 1999)". A URL is appended when the
	 * item shows it. With no title the URL alone is used. A non-empty result is then wrapped in
	 * the listening_to string.
	 */
	private String describeItem(AudioItem item)
		{
		String msg = "";
		if (item != null)
			{
			String title = item.title;
			if (title != null && title.length() > 0)
				{
				msg = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
					{
					msg += " (";
					if (hasArtist)
						{
						msg += artist;
						if (hasAlbum)
							msg += ", " + album;
						if (hasYear)
							msg += ", " + year;
						}
					else if (hasAlbum)
						{
						msg += album;
						if (hasYear)
							msg += ", " + year;
						}
					else if (hasYear)
						msg += year;
					msg += ")";
					}
				if (item.showsUrl())
					{
					if (msg.length() > 0)
						msg += " ";
					msg += item.url;
					}
				}
			else
				{
				// Without a title only a non-empty URL is used, and showsUrl is not consulted in
				// this branch.
				String url = item.url;
				if (url != null && url.length() > 0)
					msg = item.url;
				}
			}
		// With a null item, or one with neither title nor URL, the result is an empty string, so
		// callers can test its length and use their own fallback.
		return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
		}

	/**
	 * Stores the request type and track first, because the rationale dialog and
	 * onRequestPermissionsResult read them later. When storage writing is already granted it
	 * applies the ringtone at once and clears the pending values; otherwise it asks for the
	 * permission with the type as request code.
	 */
	private void requestRingtonePermission(final int type, int trackIndex)
		{
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
			{
			if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ))
				{
				// Explain why the audio file has to be written, then request the permission.
				showConfirmDialog( getString( R.string.file_save_permission_request ),
									new DialogInterface.OnClickListener()
									{
									@Override
									public void onClick(DialogInterface dialog, int which)
										{
										switch (which)
											{
											case DialogInterface.BUTTON_POSITIVE:
												// Both dialog buttons share this listener, so only
												// the positive button proceeds; the negative button
												// falls to the default case and clears the pending
												// request.
												ActivityCompat.requestPermissions( Radio184978.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType );
												break;
											default:
												pendingPermissionType = -1;
												pendingTrackIndex = -1;
												break;
											}
										}
									},
									new DialogInterface.OnCancelListener()
									{
									@Override
									public void onCancel(DialogInterface dialog)
										{
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										}
									} );
				}
			else
				ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
			}
		else
			{
			switch (type)
				{
				// Type 1 sets the phone ringtone, 2 the notification sound and 3 the alarm sound;
				// the same mapping is used in onRequestPermissionsResult.
				case 1:
					setRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
					break;
				case 2:
					setRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case 3:
					setRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
					break;
				}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
			}
		}

	/**
	 * Asks the playlist manager to load the saved playlist file, accepting it only if it is newer
	 * than maxAgeMs. The answer arrives as a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED,
	 * which makes the receiver rebuild the list from resources.
	 */
	private void startPlaylistLoad(long maxAgeMs)
		{
		Intent intent = new Intent( "com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.action.LOAD", null, this, Radio184978_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", "Radio184978_playlist.json" );
		intent.putExtra( "com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs );
		startService( intent );
		}

	/**
	 * Called by the info listeners with the fetched status info. It clears the running task and
	 * pending item at once, then does the dialog work on the handler: drops the progress dialog,
	 * fills the info fields and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
		{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
			handler.post( new Runnable()
			{
			@Override
			public void run()
				{
				removeDialog( 3 );
				// ShoutcastInfo.empty() is compared by reference, so only the shared empty
				// instance counts as no info.
				if (info != null && info != ShoutcastInfo.empty())
					{
					String newline = System.getProperty( "line.separator" );
					// A song title from the status page is put under the item title after a blank
					// line; for example title "Station" and song "Tune" give "Station", an empty
					// line, then "Tune".
					if (info.getSongTitle().length() > 0)
						trackInfoTitle = item.title + newline + newline + info.getSongTitle();
					else
						trackInfoTitle = item.title;
					// Builds the status block line by line: online or offline, current and unique
					// listeners, peak, maximum and bitrate.
					trackInfoShoutcast = (info.online != 0 ? getString( R.string.metadata_status_online ) : getString( R.string.metadata_status_offline )) + newline
							+ getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + newline
							+ getString( R.string.metadata_peak_listeners, info.peakListeners ) + newline
							+ getString( R.string.metadata_max_listeners, info.maxListeners ) + newline
							+ getString( R.string.metadata_bitrate, info.bitrate );
					}
				else
					{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
					}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				// Live items have no tag data, so artist, album and year are blanked and their
				// dialog sections will be hidden by onPrepareDialog.
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog( 2 );
				if (isNewTrackInfo( item.url ))
					Analytics.trackEvent( "Radio", "Show Track Info", "Valid 7.html" );
				else
					Analytics.trackEvent( "Radio", "Show Track Info", "Invalid 7.html" );
				}
			} );
		}

	/**
	 * Applies the shuffle mode to the screen's list and to the service's list, which may be the
	 * same object, then stores the mode name under PLAYLIST_MODE in the shared AudioActivity
	 * preferences so getPlaylistMode reads it back. A null or empty msg shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg)
		{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null)
			serviceList.shuffleMode = shuffleMode;
		SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev628627.app651385.AudioActivity", Context.MODE_PRIVATE );
		if (prefs != null)
			{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
				}
			}

		if (msg != null && msg.length() > 0)
			showToast( msg );
		}

	/**
	 * Applies the repeat mode to the service and the screen's list and stores its name under
	 * REPEAT_MODE in the same shared preferences file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
		{
		if (audioService != null)
			audioService.setRepeatMode( repeatMode );
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev628627.app651385.AudioActivity", Context.MODE_PRIVATE );
		if (prefs != null)
			{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
				}
			}

		if (msg != null && msg.length() > 0)
			showToast( msg );
		}

	/**
	 * OK and Cancel share one click listener, so callers tell them apart by the button id; back or
	 * outside taps go to the cancel listener instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
		{
		new android.support.v7.app.AlertDialog.Builder( this )
				.setMessage( msg )
				.setPositiveButton( android.R.string.ok, listener )
				.setNegativeButton( android.R.string.cancel, listener )
				.setOnCancelListener( cancelListener )
				.create()
				.show();
		}

	/**
	 * Playing only counts when the service holds this playlist, so another screen's playback shows
	 * the play button here. Exactly one of play and pause is visible; the buttons are looked up
	 * lazily in case onCreate did not find them.
	 */
	private void updateControls(boolean playing)
		{
		playing &= isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById( R.id.play );
		if (playButton != null)
			{
			if (playing)
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
			}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById( R.id.pause );
		if (pauseButton != null)
			{
			if (playing)
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
			}
		}

	/**
	 * False for a null URL and for the URL whose status page failed last, which makes
	 * onPrepareDialog skip the remote lookup.
	 */
	private boolean isNewTrackInfo(String url)
		{
		return url != null && !url.equals( lastBadHtml );
		}

	/**
	 * Reuses one Toast, so a new message replaces the text of the previous one instead of queuing
	 * another toast; empty or null messages are ignored.
	 */
	private void showToast(String msg)
		{
		if (msg != null && msg.length() > 0)
			{
			if (toast == null)
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if (toast != null)
				{
				toast.setText( msg );
				toast.show();
				}
			}
		}

	/**
	 * Asks the user, then opens the system screen for modifying settings for this package with
	 * request code 50; onActivityResult picks the flow up from there and moves on to the storage
	 * permission.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
		{
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog( getString( R.string.write_settings_permission_request ),
							new DialogInterface.OnClickListener()
							{
							@Override
							public void onClick(DialogInterface dialog, int which)
								{
								switch (which)
									{
									case DialogInterface.BUTTON_POSITIVE:
										{
										Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
										intent.setData( Uri.parse( "package:com.mivorio.dev628627.app651385" ) );
										startActivityForResult( intent, 50 );
										break;
										}
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							},
							new DialogInterface.OnCancelListener()
							{
							@Override
							public void onCancel(DialogInterface dialog)
								{
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								}
							} );
		}

	// Hands the given playlist to the audio service, keeping its current track if it is the same playlist
	private void assignPlaylist(Playlist newPlaylist)
		{
		if (audioService != null && newPlaylist != null)
			{
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null)
				{
				Playlist.ensureLoaded();
				// When the service list isEqualTo the screen's current list, the index carry-over
				// is skipped and only the playback state is copied before handing over the new
				// list.
				if (!oldList.isEqualTo( playlist ))
					{
					// A service list that is not the same playlist belongs to other playback, so
					// the service keeps it and the new list is not assigned.
					if (!oldList.isSameAs( newPlaylist ))
						return;
					int currentIndex = oldList.getCurrentIndex();
					// The old index is trusted only if it still points at the item the service is
					// playing; otherwise the playing item is looked up in the new list, first as
					// an item and then by its URL. For example, if the playing track moved from
					// position 4 to 2 in the new list, the lookup finds 2.
					if (currentIndex == -1 || !AudioItem.isSame( oldList.getItem( currentIndex ), audioService.getCurrentItem() ))
						{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
							{
							currentIndex = newPlaylist.indexOf( currentItem );
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOf( currentItem.url );
							}
						else
							currentIndex = -1;
						}
					if (newPlaylist.isValidIndex( currentIndex ))
						newPlaylist.setCurrentIndex( currentIndex );
					}
				// The new list takes the service's playback state so list rows show the current
				// play status.
				newPlaylist.playbackState = audioService.getPlaybackState();
				}
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 3;
			}
		}

	/**
	 * A color of -1 means use the accent color of the toolbar theme attribute; any other value is
	 * used as is. The play, pause and stop icons and the title and time texts are all tinted with
	 * toolbarColor.
	 */
	private void applyToolbarColor(int color)
		{
		if (color == -1)
			{
			int themeResId = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );
			if (themeResId != 0)
				toolbarColor = ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this, themeResId ) );
			}
		else
			toolbarColor = color;
		toolbarTextColor = toolbarColor;
		// toolbarTextColor starts as the toolbar color and is replaced by the theme's accent when
		// the toolbar theme resolves, with toolbarColor passed along to that lookup.
		int themeResId = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );
		if (themeResId != 0)
			toolbarTextColor = ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this, themeResId ), toolbarColor );
		ImageView play = (ImageView)findViewById( R.id.play );
		if (play != null)
			play.setColorFilter( toolbarColor, PorterDuff.Mode.SRC_IN );
		ImageView pause = (ImageView)findViewById( R.id.pause );
		if (pause != null)
			pause.setColorFilter( toolbarColor, PorterDuff.Mode.SRC_IN );
		TextView title = (TextView)findViewById( R.id.track_title );
		if (title != null)
			title.setTextColor( toolbarColor );
		TextView time = (TextView)findViewById( R.id.time_current );
		if (time != null)
			time.setTextColor( toolbarColor );
		ImageView stop = (ImageView)findViewById( R.id.stop );
		if (stop != null)
			stop.setColorFilter( toolbarColor, PorterDuff.Mode.SRC_IN );
		}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
	 * and telephony when the type is ringtone; the first failure shows a long toast naming the
	 * sound type. Only when all pass is SetRingtoneService started with the item, its folder and
	 * the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
		{
		if (Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ))
			{
			if (playlist != null)
				{
				AudioItem item = playlist.isValidIndex( trackIndex ) ? playlist.getItem( trackIndex ) : null;
				if (item != null)
					{
					if (item.stream.isLive())
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					else
						{
						Intent intent = new Intent( this, SetRingtoneService.class );
						intent.putExtra( "com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_ITEM", item );
						intent.putExtra( "com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						intent.putExtra( "com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
						startService( intent );
						}
					}
				else
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		else
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
		}

	/**
	 * The time view is looked up lazily because onStop does not keep it and the control layout is
	 * inflated from a stub.
	 */
	private void setTimeText(String text)
		{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById( R.id.time_current );
		if (currentTimeView != null)
			currentTimeView.setText( text );
		}

	/**
	 * Moves the screen's current index first, then plays only if the adapter has an item at that
	 * position and the service is present. The service gets this playlist and a play intent with
	 * the index. Clearing trackTitleView makes updatePlaybackUi read the title from the service
	 * again; if not yet bound, the bind is started and onServiceConnected refreshes the controls.
	 */
	private void playTrack(int trackIndex)
		{
		if (playlist != null)
			playlist.setCurrentIndex( trackIndex );
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem)adapter.getItem( trackIndex ) : null) != null && audioService != null)
			{
			audioService.setPlaylist( playlist );
			audioService.playerType = 3;
			audioService.setAutoPlay( false );
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.mivorio.dev628627.app651385.extra.TRACK_INDEX", trackIndex );
			startService( intent );
			trackTitleView = null;
			if (!serviceBound)
				{
				serviceBinding = true;
				bindService( intent, audioConnection, BIND_AUTO_CREATE );
				}
			else
				updatePlaybackUi();
			}
		}

	/**
	 * statusText is stored even if the view cannot be found, so the title survives recreation
	 * through onSaveInstanceState.
	 */
	private void setTrackTitle(String text)
		{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById( R.id.track_title );
		if (trackTitleView != null)
			trackTitleView.setText( text );
		}

	/**
	 * PlaylistManagerReceiver applies this to every loaded or expanded list, so such lists start
	 * with repeat OFF.
	 */
	private static Playlist.RepeatMode getRepeatMode()
		{
		return Playlist.RepeatMode.OFF;
		}

	/**
	 * Maps the RingtoneManager types used by setRingtone to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
		{
		String name;
		switch (ringtoneType)
			{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString( R.string.ringtone );
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString( R.string.notification_sound );
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString( R.string.alarm_sound );
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
			}
		return name;
		}

	/**
	 * Puts a playlist without tracks, carrying folder, modes and class name, in the manager's
	 * static slot, then asks the manager to expand it from the resource arrays and save the result
	 * to the playlist file. The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * broadcast hides it.
	 */
	private void loadPlaylistFromResources()
		{
		Intent intent = new Intent( "com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio184978_PlaylistManager.class );
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		builder.folder = "Radio184978/radio_playlist_651385_628627_184978";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = getClass().getName();
		Radio184978_PlaylistManager.setCurrentPlaylist( builder.build() );
		intent.putExtra( "com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID", R.array.Radio184978_track_files );
		intent.putExtra( "com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio184978_track_titles );
		intent.putExtra( "com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio184978_track_descriptions );
		intent.putExtra( "com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio184978_track_types );
		intent.putExtra( "com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", "Radio184978_playlist.json" );
		intent.putExtra( "com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		showProgressIndicator();
		}

	/**
	 * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
	 * position stored under listIndex by savePreferences.
	 */
	private void refreshList()
		{
		if (recyclerView != null)
			{
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio184978 ) );
			else
				{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist( playlist );
				}
			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if (prefs != null)
				{
				int listIndex = prefs.getInt( "listIndex", 0 );
				if (layoutManager != null)
					layoutManager.scrollToPosition( listIndex );
				}
			if (pendingAutoPlay && playlist != null && audioService != null)
				{
				boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
				// && binds tighter than ||, so auto-play starts when the service is stopped, or
				// when it is paused on a different playlist; a paused copy of this playlist is
				// left paused.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack( 0 );
				pendingAutoPlay = false;
				}
			}
		}

	/**
	 * The mode stored under PLAYLIST_MODE wins; valueOf throws IllegalArgumentException for a
	 * stored name that is not a ShuffleMode. Without a stored value it falls back to the screen's
	 * list, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
		{
		Playlist.ShuffleMode mode = null;
		String saved = getSharedPreferences( "com.mivorio.dev628627.app651385.AudioActivity", Context.MODE_PRIVATE ).getString( "PLAYLIST_MODE", null );
		if (saved != null)
			mode = Playlist.ShuffleMode.valueOf( saved );
		if (mode == null)
			{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		return mode;
		}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), the playback state name
	 * and the current track in this activity's own preferences, not in the shared AudioActivity
	 * file. Nothing is stored before the layout manager exists.
	 */
	private void savePreferences()
		{
		if (layoutManager != null)
			{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
				firstVisible = 0;
			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if (prefs != null)
				{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
					{
					editor.putInt( "listIndex", firstVisible );
					if (playlist != null)
						{
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
						}
					editor.commit();
					}
				}
			}
		}

	/**
	 * Stopping leaves the time view visible so it does not stay hidden halfway through a blink;
	 * nothing happens until the view has been looked up.
	 */
	private void stopBlinking()
		{
		if (blinkRunnable != null && currentTimeView != null)
			{
			blinkRunnable.stop();
			currentTimeView.setVisibility( View.VISIBLE );
			}
		}

	private void startBlinking()
		{
		if (blinkRunnable != null)
			blinkRunnable.start();
		}

	@Override
	protected String getActivityTypeForAnalytics()
		{
		return "Radio";
		}

	@Override
	protected boolean getHandleCustomWindowColor()
		{
		return false;
		}

	@Override
	public String[] getParentClassNamesArray()
		{
		// Parent screens are named by an array resource.
		return getResources().getStringArray( R.array.activity_000_classes );
		}

	@Override
	protected boolean isDetailActivity()
		{
		return false;
		}

	@Override
	protected boolean isParentReachable()
		{
		return parentChecker.isReachable( this, "material" );
		}

	@Override
	protected boolean isToolbarEnabled()
		{
		return true;
		}

	/**
	 * Request 50 comes from requestWriteSettingsPermission. If writing settings is now allowed and
	 * a request is still pending, the flow continues to the storage permission step; otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		if (requestCode == 50)
			{
			if (canWriteSettings())
				{
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					requestRingtonePermission( pendingPermissionType, pendingTrackIndex );
				}
			else
				{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
				}
			}
		super.onActivityResult( requestCode, resultCode, data );
		}

	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}

	/**
	 * Dispatches the control buttons. Play hands this playlist to the service and plays its
	 * current index, or 0 when there is no list. Pause and stop send service actions. Previous and
	 * next go to the service when it holds this playlist; otherwise they only move the screen's
	 * current index and redraw the rows.
	 */
	@Override
	public void onClick(View view)
		{
		if (view != null)
			{
			final int id = view.getId();
			if (id == R.id.play)
				{
				if (audioService != null)
					{
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					intent.putExtra( "com.mivorio.dev628627.app651385.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
					intent.putExtra( "com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 3 );
					startService( intent );
					Analytics.logEvent( "Radio", "Play", "Radio184978" );
					}
				}
			else if (id == R.id.pause)
				{
				if (audioService != null)
					{
					Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
					}
				}
			else if (id == R.id.stop)
				{
				if (audioService != null)
					{
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
					}
				}
			else if (id == R.id.prev)
				{
				if (isPlayingThisPlaylist())
					{
					Intent intent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
					startService( intent );
					}
				else
					{
					if (playlist != null)
						{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						}
					else
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			else if (id == R.id.next)
				{
				if (isPlayingThisPlaylist())
					{
					Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
					startService( intent );
					}
				else
					{
					if (playlist != null)
						{
						playlist.advance( Playlist.AdvanceReason.MANUAL );
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						}
					else
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			else if (id == R.id.indicator_shuffle)
				{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
				// mode.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				else
					setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
			else if (id == R.id.indicator_repeat)
				{
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing
				// playlist or mode counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
					{
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
					default:
						break;
					}
				}
			}
		}

	/**
	 * The menu item id is the track position and the group id picks the action, matching the
	 * menu.add calls in onCreateTrackContextMenu. An id of -1 or an unknown group goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
		boolean processed = true;
		int itemId = item.getItemId();
		if (itemId != -1)
			{
			switch (item.getGroupId())
				{
				// Groups 1 to 3 need the write-settings step first on systems that require it,
				// then the storage permission; each only runs when its allowed flag is set.
				case 1:
					if (ringtoneAllowed)
						{
						if (canWriteSettings())
							requestRingtonePermission( 1, itemId );
						else
							requestWriteSettingsPermission( 1, itemId );
						}
					break;
				case 2:
					if (notificationAllowed)
						{
						if (canWriteSettings())
							requestRingtonePermission( 2, itemId );
						else
							requestWriteSettingsPermission( 2, itemId );
						}
					break;
				case 3:
					if (alarmAllowed)
						{
						if (canWriteSettings())
							requestRingtonePermission( 3, itemId );
						else
							requestWriteSettingsPermission( 3, itemId );
						}
					break;
				// Sharing builds the text with describeItem and falls back to listening_to with
				// the app name when that is empty.
				case 4:
					if (shareAllowed)
						{
						Intent intent = null;
						if (playlist != null)
							{
							AudioItem selectedItem = playlist.getItem( itemId );
							if (selectedItem != null)
								{
								String msg = describeItem( selectedItem );
								if (msg.length() == 0)
									msg = getString( R.string.listening_to, AppInfo.getAppName( this, sourceId ) );
								intent = new Intent( Intent.ACTION_SEND );
								intent.setType( "text/plain" );
								intent.putExtra( Intent.EXTRA_TEXT, msg );
								}
							else
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						else
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						if (intent != null)
							startActivity( intent );
						}
					break;
				// Group 6 stores the item and shows the progress dialog; onPrepareDialog for
				// dialog 3 starts the actual info fetch.
				case 6:
					if (playlist != null)
						{
						AudioItem selectedItem = playlist.getItem( itemId );
						if (selectedItem != null)
							{
							selectedItem.stream.isLive();
							pendingTrackItem = selectedItem;
							showDialog( 3 );
							}
						}
					break;
				// Groups 11 and 12 download a non-live downloadable item, with and without
				// auto-play; they use the cache service object when present, otherwise a DOWNLOAD
				// intent.
				case 11:
					if (playlist != null)
						{
						AudioItem selectedItem = playlist.getItem( itemId );
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.stream.isLive())
							{
							if (audioCacheService != null)
								{
								audioCacheService.download( selectedItem.url, false, true );
								}
							else
								{
								Intent intent = new Intent( "com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.mivorio.dev628627.app651385.extra.FROM_URI", selectedItem.url );
								intent.putExtra( "com.mivorio.dev628627.app651385.extra.AUTOPLAY", true );
								startService( intent );
								}
							Analytics.logEvent( "Radio", "Play", "Radio184978" );
							}
						}
					break;
				case 12:
					if (playlist != null)
						{
						AudioItem selectedItem = playlist.getItem( itemId );
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.stream.isLive())
							{
							if (audioCacheService != null)
								{
								audioCacheService.download( selectedItem.url, false, false );
								}
							else
								{
								Intent intent = new Intent( "com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.mivorio.dev628627.app651385.extra.FROM_URI", selectedItem.url );
								intent.putExtra( "com.mivorio.dev628627.app651385.extra.AUTOPLAY", false );
								startService( intent );
								}
							}
						}
					break;
				case 13:
					if (playlist != null && audioCacheService != null)
						{
						AudioItem selectedItem = playlist.getItem( itemId );
						if (selectedItem != null)
							audioCacheService.cancelDownload( selectedItem.url );
						}
					break;
				case 14:
					playTrack( itemId );
					Analytics.logEvent( "Radio", "Play", "Radio184978" );
					break;
				case 15:
					playTrack( itemId );
					Analytics.logEvent( "Radio", "Play", "Radio184978" );
					break;
				// Pause and stop apply only when the target row is the current track of the
				// playlist the service holds.
				case 16:
					if (audioService != null && playlist != null)
						{
						if (playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ))
							{
							audioService.playerType = 3;
							audioService.setAutoPlay( false );
							Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
							startService( intent );
							}
						}
					break;
				case 17:
					if (audioService != null && playlist != null)
						{
						if (playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ))
							{
							audioService.playerType = 3;
							audioService.setAutoPlay( false );
							Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
							startService( intent );
							}
						}
					break;
				// Resetting restarts the service track when it is the current one and sets the
				// item's cache progress to 0; only when something changed are the rows redrawn.
				case 18:
					{
					boolean notifyDataChange = false;
					if (audioService != null && playlist != null)
						{
						if (playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ))
							{
							audioService.playerType = 3;
							audioService.setAutoPlay( false );
							audioService.reset();
							if (audioCacheService != null)
								audioCacheService.setProgress( playlist.getUri( itemId ), 0 );
							notifyDataChange = true;
							}
						else if (audioCacheService != null)
							{
							audioCacheService.setProgress( playlist.getUri( itemId ), 0 );
							notifyDataChange = true;
							}
						}
					if (notifyDataChange)
						{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						}
					break;
					}
				// Deletes the item's cached file through the service object when present,
				// otherwise through a DELETE intent.
				case 19:
					if (playlist != null)
						{
						AudioItem selectedItem = playlist.getItem( itemId );
						if (selectedItem != null)
							{
							if (audioCacheService != null)
								{
								audioCacheService.deleteCachedFile( selectedItem.url );
								}
							else
								{
								Intent intent = new Intent( "com.mivorio.dev628627.app651385.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.mivorio.dev628627.app651385.extra.FROM_URI", selectedItem.url );
								startService( intent );
								}
							}
						}
					break;
				default:
					processed = super.onContextItemSelected( item );
					break;
				}
			}
		else
			processed = super.onContextItemSelected( item );
		return processed;
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate( savedInstanceState );
		setToolbarTitle( R.string.Radio184978_activity_title );

		// The radio control layout is inflated into the stub. NO_ID keeps the inflated view's own
		// id, music_controls, so R.id.music_controls finds it later.
		ViewStub viewStub = (ViewStub)findViewById( R.id.music_controls );
		if (viewStub != null)
			{
			viewStub.setLayoutResource( R.layout.radio_controls );
			viewStub.setInflatedId( ViewStub.NO_ID );
			View inflatedStub = viewStub.inflate();
			if (inflatedStub == null)
				viewStub.setVisibility( View.GONE );
			}

		if (playButton == null)
			playButton = (ImageButton)findViewById( R.id.play );
		if (playButton != null)
			playButton.setOnClickListener( this );
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById( R.id.pause );
		if (pauseButton != null)
			pauseButton.setOnClickListener( this );
		if (stopButton == null)
			stopButton = (ImageButton)findViewById( R.id.stop );
		if (stopButton != null)
			stopButton.setOnClickListener( this );

		// The layout must provide R.id.recycler; there is no null check before it is used.
		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if (sourceId == -1)
			sourceId = AppInfo.getThemeId( this );

		// Restores the track info dialog fields, title, progress flags and expandability saved by
		// onSaveInstanceState.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
			{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" ); // ok if the Parcelable is null - it means we're not in the process of getting track info
			gettingTrackInfo = pendingTrackItem != null;

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if (statusText != null)
				setTrackTitle( statusText );
			progressRunning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
			}

		pendingAutoPlay = false;
		// When the manager is already loading or expanding, the screen waits for its broadcast
		// instead of starting another load; the spinner is shown only while expanding.
		if (Radio184978_PlaylistManager.isLoadingOrExpanding( this ))
			{
			if (savedInstanceState == null)
				{
				playlistExpandable = Playlist.isExpandable( this, R.array.Radio184978_track_types, R.array.Radio184978_track_files );
				needRefreshAction = playlistExpandable;
				}

			if (Radio184978_PlaylistManager.isExpanding( this ))
				showProgressIndicator();
			}
		else
			{
			playlistExpandable = Playlist.isExpandable( this, R.array.Radio184978_track_types, R.array.Radio184978_track_files );
			if (playlistExpandable)
				{
				// Expandable lists come from the saved playlist file, at most a day old normally.
				long maxAgeMilliseconds;
				if (showingTrackInfo || gettingTrackInfo)
					// Track info is being shown, so take the saved playlist regardless of its age
					maxAgeMilliseconds = 0L;
				else
					maxAgeMilliseconds = 24 * 60 * 60 * 1000L; // 24 hours
				// needRefreshAction is set before the load starts so the options menu keeps the
				// refresh item.
				needRefreshAction = true;
				startPlaylistLoad( maxAgeMilliseconds );
				}
			else
				{
				// A list that cannot be expanded is built straight from the resource arrays and
				// shown at once without the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				builder.folder = "Radio184978/radio_playlist_651385_628627_184978";
				Playlist.PlaylistBuilder tracksBuilder = builder.withTracks( this, R.array.Radio184978_track_files, R.array.Radio184978_track_titles, R.array.Radio184978_track_descriptions, R.array.Radio184978_track_types );
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.className = getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
				}
			}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream( android.media.AudioManager.STREAM_MUSIC );

		LinearLayout contentAdLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
		AdManager.loadBanner( this, contentAdLayout );
		final Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// Starts with the theme's toolbar color; onToolbarSwatchReady may apply another color
		// later.
		applyToolbarColor( -1 );
		}

	/**
	 * Dialog 3 is an indeterminate progress dialog while track info loads; cancelling it cancels
	 * the running task and drops the dialog. Dialog 2 is the track info dialog, whose content view
	 * is kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its
	 * scroll.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
		{
		Dialog dialog = null;
		switch (dialogId)
			{
			case 3:
				{
				final ProgressDialog progressDialog = new ProgressDialog( this );
				dialog = progressDialog;
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
				@Override
				public void onCancel(DialogInterface dialog)
					{
					if (trackInfoTask != null)
						{
						trackInfoTask.cancel( true );
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog( 3 );
						}
					}
				} );
				break;
				}
			case 2:
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				dialog = new android.support.v7.app.AlertDialog.Builder( this )
						.setTitle( R.string.audio_context_menu_track_info )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
						{
						@Override
						public void onClick(DialogInterface dialog, int which)
							{
							showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener()
						{
						@Override
						public void onCancel(DialogInterface dialog)
							{
							showingTrackInfo = false;
							}
						} )
						.create();
				break;
			default:
				dialog = super.onCreateDialog( dialogId );
				break;
			}
		return dialog;
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate( R.menu.radio_list_options_menu, menu );
		// The share action is shown as an icon only when shareVisible is set; otherwise it is
		// removed.
		if (shareVisible)
			{
			MenuItem shareMenuItem = menu.findItem( R.id.share );
			if (shareMenuItem != null)
				{
				shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if (shareMenuItem != null)
					{
					shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
					}
				}
			}
		else
			menu.removeItem( R.id.share );
		// Keeping the refresh item also shows a progress indicator that was requested before the
		// menu existed.
		if (needRefreshAction)
			{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if (progressRunning)
				showProgressIndicator();
			}
		else
			{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
			}

		return super.onCreateOptionsMenu( menuInflater, menu, true );
		}

	@Override
	protected void onDestroy()
		{
		super.onDestroy();
		if (trackInfoTask != null)
			{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
			}
		pendingTrackItem = null;
		audioService = null;
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean processed = true;
		switch (item.getItemId())
			{
			// With an active service, the text comes from the service's track title, skipped when
			// it equals no_track, followed by the item URL when the item shows it. Otherwise the
			// screen's current item is described. Empty text falls back to listening_to with the
			// app name.
			case R.id.share:
				{
				String msg = "";
				AudioService checkingService = audioService;
				if (checkingService != null && checkingService.isActive())
					{
					String title = checkingService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ))
						msg = getString( R.string.listening_to, title );
					AudioItem currentItem = checkingService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl())
						{
						if (msg.length() > 0)
							msg += " ";
						msg += currentItem.url;
						}
					}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					msg = describeItem( playlist.getCurrentItem() );
				if (msg.length() == 0)
					msg = getString( R.string.listening_to, AppInfo.getAppName( this, sourceId ) );
				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, msg );
				startActivity( intent );
				break;
				}
			case R.id.stop:
				{
				if (audioService != null)
					{
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
					}
				break;
				}
			// Preferences are saved first so the list scroll position stored under listIndex is
			// restored once the expanded list arrives.
			case R.id.refresh:
				savePreferences();
				loadPlaylistFromResources();
				Analytics.logEvent( "Radio", "Refresh", "Radio184978" );
				Analytics.trackEvent( "Radio", "Refresh", null );
				break;
			// The shuffle items return false after setting the mode, so the superclass also
			// handles them.
			case R.id.shuffle_mode_on:
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
				processed = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				processed = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat items count as handled only when a playlist exists; without one they go
				// to the superclass.
				processed = playlist != null;
				if (processed)
					setRepeatMode( Playlist.RepeatMode.OFF, null );
				break;
			case R.id.repeat_mode_single:
				processed = playlist != null;
				if (processed)
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				break;
			case R.id.repeat_mode_all:
				processed = playlist != null;
				if (processed)
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				break;
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				break;
			default:
				processed = false;
				break;
			}
		if (!processed)
			processed = super.onOptionsItemSelected( item );

		return processed;
		}

	@Override
	protected void onPause()
		{
		super.onPause();
		savePreferences();
		retainingInstance = false;
		}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
		{
		super.onPrepareDialog( dialogId, dialog );
		// For dialog 2 each section is filled from the trackInfo fields; an empty field hides its
		// heading, divider line and text together, and an empty title shows track_has_no_title.
		if (dialogId == 2)
			{
			if (showingTrackInfo && trackInfoView != null)
				{
				TextView textView;
				textView = (TextView)trackInfoView.findViewById( R.id.title_text );
				if (textView != null)
					{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText( trackInfoTitle );
					else
						textView.setText( getString( R.string.track_has_no_title ) );
					}
				View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				View artistLine = trackInfoView.findViewById( R.id.artist_line );
				textView = (TextView)trackInfoView.findViewById( R.id.artist_text );
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
					if (artistHeading != null)
						artistHeading.setVisibility( View.VISIBLE );
					if (artistLine != null)
						artistLine.setVisibility( View.VISIBLE );
					if (textView != null)
						{
						textView.setText( trackInfoArtist );
						textView.setVisibility( View.VISIBLE );
						}
					}
				else
					{
					if (artistHeading != null)
						artistHeading.setVisibility( View.GONE );
					if (artistLine != null)
						artistLine.setVisibility( View.GONE );
					if (textView != null)
						textView.setVisibility( View.GONE );
					}
				View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				View albumLine = trackInfoView.findViewById( R.id.album_line );
				textView = (TextView)trackInfoView.findViewById( R.id.album_text );
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
					if (albumHeading != null)
						albumHeading.setVisibility( View.VISIBLE );
					if (albumLine != null)
						albumLine.setVisibility( View.VISIBLE );
					if (textView != null)
						{
						textView.setText( trackInfoAlbum );
						textView.setVisibility( View.VISIBLE );
						}
					}
				else
					{
					if (albumHeading != null)
						albumHeading.setVisibility( View.GONE );
					if (albumLine != null)
						albumLine.setVisibility( View.GONE );
					if (textView != null)
						textView.setVisibility( View.GONE );
					}
				View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				View yearLine = trackInfoView.findViewById( R.id.year_line );
				textView = (TextView)trackInfoView.findViewById( R.id.year_text );
				if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
					if (yearHeading != null)
						yearHeading.setVisibility( View.VISIBLE );
					if (yearLine != null)
						yearLine.setVisibility( View.VISIBLE );
					if (textView != null)
						{
						textView.setText( trackInfoYear );
						textView.setVisibility( View.VISIBLE );
						}
					}
				else
					{
					if (yearHeading != null)
						yearHeading.setVisibility( View.GONE );
					if (yearLine != null)
						yearLine.setVisibility( View.GONE );
					if (textView != null)
						textView.setVisibility( View.GONE );
					}
				View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility( View.VISIBLE );
					if (shoutcastLine != null)
						shoutcastLine.setVisibility( View.VISIBLE );
					if (textView != null)
						{
						textView.setText( trackInfoShoutcast );
						textView.setVisibility( View.VISIBLE );
						}
					}
				else
					{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility( View.GONE );
					if (shoutcastLine != null)
						shoutcastLine.setVisibility( View.GONE );
					if (textView != null)
						textView.setVisibility( View.GONE );
					}
				View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				textView = (TextView)trackInfoView.findViewById( R.id.description_text );
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility( View.VISIBLE );
					if (descriptionLine != null)
						descriptionLine.setVisibility( View.VISIBLE );
					if (textView != null)
						{
						textView.setText( trackInfoDescription );
						textView.setVisibility( View.VISIBLE );

						// The saved scroll is applied in a posted runnable so it runs after the
						// text has been laid out.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
						if (scroll != null)
							scroll.post( new Runnable()
							{
							@Override
							public void run()
								{
								scroll.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				else
					{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility( View.GONE );
					if (descriptionLine != null)
						descriptionLine.setVisibility( View.GONE );
					if (textView != null)
						textView.setVisibility( View.GONE );
					}
				}
			}
		else if (dialogId == 3)
			{
			final AudioItem item = pendingTrackItem;
			if (item != null)
				{
				if (item.stream.isLive())
					{
					if (isNewTrackInfo( item.url ))
						{
						pendingTrackItem = item;
						final TrackInfoListener<ShoutcastInfo> listener = new TrackInfoListener<ShoutcastInfo>()
						{
						@Override
						public void onResult(ShoutcastInfo info)
							{
							showTrackInfo( item, info );
							}

						@Override
						public void onError(String url, int errorCode)
							{
							// The status page failed: its URL is skipped next time, and the item shows with empty info.
							lastBadHtml = item.url;
							showTrackInfo( item, ShoutcastInfo.empty() );
							}
						};
						RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask( listener );
						trackInfoTask = infoTask;
						infoTask.execute( item.url );
						}
					else
						showTrackInfo( item, ShoutcastInfo.empty() );
					}
				else
					{
					pendingTrackItem = item;
					TrackInfoListener<TrackInfo> listener = new TrackInfoListener<TrackInfo>()
					{
					@Override
					public void onResult(TrackInfo info)
						{
						trackInfoTask = null;
						pendingTrackItem = null;
						trackInfoTitle = item.title;
						trackInfoAlbum = (info != null) ? info.album : "";
						trackInfoArtist = (info != null) ? info.artist : "";
						trackInfoYear = (info != null) ? info.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						removeDialog( 3 );
						showDialog( 2 );
						}

					@Override
					public void onError(String url, int errorCode)
						{
						// Tags that cannot be read leave the title and description.
						onResult( null );
						}
					};
					// Asset paths are folder plus "/" plus the item URL, using the default folder
					// when there is no playlist; an empty folder leaves the URL alone.
					if (item.isAsset())
						{
						AssetTrackInfoTask infoTask = new AssetTrackInfoTask( listener );
						trackInfoTask = infoTask;
						try
							{
							String file = item.url;
							String folder = playlist != null ? playlist.folder : "Radio184978/radio_playlist_651385_628627_184978";
							if (folder != null && !"".equals( folder ))
								file = folder + "/" + file;
							infoTask.execute( getAssets().openFd( file ) );
							}
						catch (IOException e)
							{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
								handler.post( new Runnable()
								{
								@Override
								public void run()
									{
									trackInfoTitle = item.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									removeDialog( 3 );
									showDialog( 2 );
									}
								} );
							}
						}
					else
						{
						RemoteInfoTask infoTask = new RemoteInfoTask( listener );
						trackInfoTask = infoTask;
						infoTask.execute( item.url );
						}
					}
				}
			else
				{
				// Without an item the progress dialog is only removed.
				if (handler != null)
					handler.post( new Runnable()
					{
					@Override
					public void run()
						{
						removeDialog( 3 );
						}
					} );
				Analytics.trackEvent( "Radio", "Show Track Info", "Error (AudioItem null)" );
				}
			}
		}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		return super.onPrepareOptionsMenu( menu );
		}

	/**
	 * The request code is the pending type, so each case applies its sound type only when the
	 * first result is granted. The pending values are cleared afterwards in every case, granted or
	 * not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
		switch (requestCode)
			{
			case 1:
				if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED)
					setRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED)
					setRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED)
					setRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
			}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
		}

	/**
	 * When coming back to the screen, an expanded playlist status triggers a fresh expansion, and
	 * a saved one a reload of the file accepted if under a day old.
	 */
	@Override
	protected void onRestart()
		{
		super.onRestart();
		if (playlistExpandable)
			{
			AdManager.resume();
			PlaylistStatus status = Radio184978_PlaylistManager.readStatus( this );
			if (status == PlaylistStatus.EXPANDED)
				loadPlaylistFromResources();
			else if (status == PlaylistStatus.SAVED)
				{
				long maxAgeMilliseconds = 24 * 60 * 60 * 1000L; // 24 hours
				startPlaylistLoad( maxAgeMilliseconds );
				}
			}
		}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState( savedInstanceState );
		}

	@Override
	protected void onResume()
		{
		super.onResume();
		}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
		}

	/**
	 * Keys here match those read in onCreate. The description scroll is read from the live dialog
	 * view only while track info is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState( outState );
		if (pendingTrackItem != null)
			outState.putParcelable( "GettingTrackInfo", pendingTrackItem );
		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if (showingTrackInfo && trackInfoView != null)
			{
			View scroll = trackInfoView.findViewById( R.id.scrollview );
			if (scroll != null)
				{
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
				}
			}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", progressRunning );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
		}

	/**
	 * Binds the audio service with its START action unless a bind is already under way, and
	 * registers each receiver only if not yet registered.
	 */
	@Override
	protected void onStart()
		{
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode( this );
		if (!serviceBound && !serviceBinding)
			{
			serviceBinding = true;
			Intent intent = new Intent( "com.mivorio.dev628627.app651385.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 3 );
			bindService( intent, audioConnection, BIND_AUTO_CREATE );
			}

		if (audioReceiver == null)
			{
			IntentFilter audioIntentFilter = new IntentFilter();
			audioIntentFilter.addAction( "com.mivorio.dev628627.app651385.broadcast.STATE_CHANGED" );
			audioIntentFilter.addAction( "com.mivorio.dev628627.app651385.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			audioIntentFilter.addAction( "com.mivorio.dev628627.app651385.broadcast.POSITION_CHANGED" );
			audioIntentFilter.addAction( "com.mivorio.dev628627.app651385.broadcast.TRACK_CHANGED" );
			audioIntentFilter.addAction( "com.mivorio.dev628627.app651385.broadcast.ERROR" );
			audioIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver( audioReceiver, audioIntentFilter );
			}

		if (ringtoneReceiver == null)
			{
			IntentFilter ringtoneFilter = new IntentFilter();
			ringtoneFilter.addAction( "com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_SET" );
			ringtoneFilter.addAction( "com.mivorio.dev628627.app651385.SetRingtoneService.ERROR" );
			ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver( ringtoneReceiver, ringtoneFilter );
			}

		if (playlistReceiver == null)
			{
			IntentFilter playlistFilter = new IntentFilter();
			playlistFilter.addAction( "com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			playlistFilter.addAction( "com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			playlistFilter.addAction( "com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			playlistFilter.addAction( "com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			playlistFilter.addAction( "com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.broadcast.ERROR" );
			playlistFilter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver( playlistReceiver, playlistFilter );
			}

		// Refreshes the controls from the service if it is already bound; otherwise
		// onServiceConnected does it.
		updatePlaybackUi();
		}

	@Override
	protected void onStop()
		{
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio184978_PlaylistManager.isSavingOrExpanding( this ))
			savePlaylist();

		if (cacheCheckTask != null)
			{
			cacheCheckTask.cancel( true );
			cacheCheckTask = null;
			}
		if (serviceBound || serviceBinding)
			{
			unbindService( audioConnection );
			serviceBound = false;
			serviceBinding = false;
			}
		if (audioReceiver != null)
			{
			unregisterReceiver( audioReceiver );
			audioReceiver = null;
			}
		if (ringtoneReceiver != null)
			{
			unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
			}
		if (playlistReceiver != null)
			{
			unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
			}
		// onServiceConnected starts the blink again while paused, and updatePlaybackUi the
		// progress updates while playing.
		stopBlinking();
		if (currentTimeView != null)
			currentTimeView.removeCallbacks( progressRunnable );
		if (seekBar != null)
			seekBar.removeCallbacks( progressRunnable );
		// The title view and seek bar are dropped here and looked up again when next needed.
		trackTitleView = null;
		seekBar = null;
		hideProgressIndicator();
		}

	/**
	 * A bar color other than -1 colors the music control strip; the body color then recolors the
	 * toolbar controls through applyToolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int barColor, int bodyColor)
		{
		if (barColor != -1)
			{
			accentColor = barColor;
			LinearLayout controls = (LinearLayout)findViewById( R.id.music_controls );
			if (controls != null)
				controls.setBackgroundColor( accentColor );
			}

		applyToolbarColor( bodyColor );
		}

	@Override
	protected void onUserLeaveHint()
		{
		}

	@Override
	protected void setContentView()
		{
		setContentView( R.layout.audio_main );
		}

	/**
	 * True only when the service holds a list that isSameAs this screen's playlist; most playback
	 * updates here are ignored otherwise.
	 */
	private boolean isPlayingThisPlaylist()
		{
		return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
		}

	/**
	 * Before Android M no special permission is needed, so the result is true.
	 */
	private boolean canWriteSettings()
		{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite( this );
		return result;
		}

	/**
	 * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE blocks setting
	 * a ringtone.
	 */
	private boolean hasTelephony()
		{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

	/**
	 * Without the refresh item the request is only remembered in progressRunning so
	 * onCreateOptionsMenu can show it later.
	 */
	private void showProgressIndicator()
		{
		if (refreshMenuItem != null)
			{
			MenuItemCompat.setActionView( refreshMenuItem, R.layout.actionbar_indeterminate_progress );
			progressRunning = false;
			}
		else
			progressRunning = true;
		}

	private void hideProgressIndicator()
		{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView( refreshMenuItem, null );
		progressRunning = false;
		}

	/**
	 * Does nothing unless the service holds this playlist. For an active service it sets the title
	 * when no title view is cached, shows the position, and starts the one-second progress updates
	 * when playing; an inactive service shows 0:00.
	 */
	private void updatePlaybackUi()
		{
		if (audioService != null && isPlayingThisPlaylist())
			{
			if (audioService.isActive())
				{
				if (trackTitleView == null)
					setTrackTitle( audioService.getTrackTitle() );

				int position = audioService.getPosition();
				if (position != -1)
					setTimeText( TimeFormatter.format( position ) );
				else
					setTimeText( "0:00" );

				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed( progressRunnable, 1000L );
				}
			else
				setTimeText( "0:00" );

			updateControls( audioService.isPlaying() );
			}
		}

	/**
	 * Puts the current list in the manager's static slot before starting the SAVE intent, since
	 * the manager takes the list from there.
	 */
	private void savePlaylist()
		{
		Intent playlistIntent = new Intent( "com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.action.SAVE", null, this, Radio184978_PlaylistManager.class );
		playlistIntent.putExtra( "com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", "Radio184978_playlist.json" );
		Radio184978_PlaylistManager.setCurrentPlaylist( playlist );
		startService( playlistIntent );
		}

	@Override
	public void onTrackClick(int position)
		{
		// Negative positions are ignored.
		if (position >= 0)
			{
			playTrack( position );
			Analytics.logEvent( "Radio", "Play", "Radio184978" );
			}
		}

	/**
	 * Each entry's item id is the row position and its group the action, which
	 * onContextItemSelected reads back. Ringtone also requires telephony, matching setRingtone's
	 * check.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
		{
		if (playlist != null && playlist.isValidIndex( position ))
			{
			AudioItem clickedItem = playlist.getItem( position );
			if (clickedItem != null)
				{
				menu.setHeaderTitle( clickedItem.title );
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
				}
			else
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			if (ringtoneAllowed && hasTelephony())
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			if (notificationAllowed)
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			if (alarmAllowed)
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			if (shareAllowed)
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
			}
		}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			}
		}

	/**
	 * Every broadcast is ignored unless the service holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if (isPlayingThisPlaylist())
				{
				if ("com.mivorio.dev628627.app651385.broadcast.STATE_CHANGED".equals( action ))
					{
					String stateText = intent.getStringExtra( "com.mivorio.dev628627.app651385.extra.STATE" );
					intent.getIntExtra( "com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 0 );
					// A missing or unknown state text makes valueOf throw.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateText );
					switch (state)
						{
						case Preparing:
							if (audioService != null)
								setTrackTitle( audioService.getTrackTitle() );
							updateControls( true );
							stopBlinking();
							if (seekBar != null)
								seekBar.setProgress( 0 );
							setTimeText( "0:00" );
							break;
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar)findViewById( R.id.seekbar );
							if (seekBar != null)
								seekBar.setProgress( 0 );
							setTimeText( "0:00" );
							updateControls( false );
							stopBlinking();
							// On stop the title is cleared unless it already reads no_track.
							if (statusText != null && !statusText.equals( getString( R.string.no_track ) ))
								setTrackTitle( "" );
							break;
						case Playing:
							updatePlaybackUi();
							updateControls( true );
							stopBlinking();
							break;
						case Paused:
							updateControls( false );
							startBlinking();
							break;
						default:
							break;
						}
					// Any state change redraws the rows so their play status follows the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					}
				else if ("com.mivorio.dev628627.app651385.broadcast.POSITION_CHANGED".equals( action ))
					{
					if (seekBar != null)
						{
						int position = intent.getIntExtra( "com.mivorio.dev628627.app651385.extra.SEEK_POSITION", 0 );
						seekBar.setProgress( position );
						setTimeText( TimeFormatter.format( position ) );
						}
					else
						{
						int position = intent.getIntExtra( "com.mivorio.dev628627.app651385.extra.SEEK_POSITION", 0 );
						setTimeText( TimeFormatter.format( position ) );
						}
					}
				else if ("com.mivorio.dev628627.app651385.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ))
					{
					String msg = intent.getStringExtra( "com.mivorio.dev628627.app651385.extra.NOW_PLAYING_TEXT" );
					if (msg == null || msg.length() == 0)
						msg = getString( R.string.no_track );
					else
						{
						// While stopped, a new now-playing text is blanked unless the shown title
						// reads no_track.
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals( getString( R.string.no_track ) ))
							msg = "";
						}
					setTrackTitle( msg );
					}
				else if ("com.mivorio.dev628627.app651385.broadcast.TRACK_CHANGED".equals( action ))
					{
					}
				else if ("com.mivorio.dev628627.app651385.broadcast.ERROR".equals( action ))
					{
					final String msg = intent.getStringExtra( "com.mivorio.dev628627.app651385.extra.ERROR_MESSAGE" );
					if (msg != null)
						setTrackTitle( msg );
					}
				}
			}
		}

	public class SetRingtoneReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if (!"com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_SET".equals( action ))
				"com.mivorio.dev628627.app651385.SetRingtoneService.ERROR".equals( action );
			}
		}

	/**
	 * Reacts to playlist manager results: a loaded or expanded list replaces the screen's playlist
	 * and is given to the service; a missing saved list triggers expansion from resources; an
	 * expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if ("com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ))
				{
				// Computed before the playlist is replaced: true when the service has no list or
				// its list isSameAs the old one, meaning the service may take the new list.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Radio184978_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
					{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					assignPlaylist( playlist );
					refreshList();

					// The loaded list is written back to the playlist file right away.
					savePlaylist();
					if (samePlaylist)
						{
						// Update the AudioService with the same playlist (with play status unchanged) so it'll
						// start the new song if the current song has been deleted
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
						}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist())
						{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							startBlinking();
						}
					}
				}
			else if ("com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ))
				{
				loadPlaylistFromResources();
				}
			else if ("com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ))
				{
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Radio184978_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
					{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					assignPlaylist( playlist );
					// No save here, as the expansion request in loadPlaylistFromResources already
					// asks the manager to save after expanding.
					refreshList();
					if (samePlaylist)
						{
						// Update the AudioService with the same playlist (with play status unchanged) so it'll
						// start the new song if the current song has been deleted
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
						}
					}
				hideProgressIndicator();
				}
			else if ("com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ))
				{
				}
			else if ("com.mivorio.dev628627.app651385.Radio184978.PlaylistManager.broadcast.ERROR".equals( action ))
				{
				String state = intent.getStringExtra( "com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS" );
				if (state != null)
					{
					final PlaylistStatus status = PlaylistStatus.valueOf( state );
					switch (status)
						{
						case ERROR_EXPANDING:
							hideProgressIndicator();
							break;
						default:
							break;
						}
					}
				}
			}
		}

	/**
	 * Reconciles cache records with files on disk and with the service's playback, off the main
	 * thread, and returns a Boolean telling onPostExecute whether to redraw the rows. The activity
	 * field must be set before execute, as doInBackground reads it directly.
	 */
	final class CacheCheckTask extends AsyncTask<Object, Integer, Object>
		{
		Radio184978 activity;

		@Override
		protected final void onCancelled()
			{
			}

		@Override
		protected final Object doInBackground(Object... ignore)
			{
			boolean needRefresh = false;

			if (activity.playlist != null && activity.audioCacheService != null)
				{
				boolean keepCache = CachePreferences.isKeepCache();
				boolean isAutoDownloadOn = CachePreferences.isAutoDownload();

				if (activity.audioService != null)
					{
					boolean playlistAssigned = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
					// When another playlist is playing, comparing against the empty item makes no
					// row count as the current track.
					AudioItem currentTrack = playlistAssigned ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < size && !isCancelled(); ++trackIndex)
						{
						AudioItem item = activity.playlist.getItem( trackIndex );
						if (item != null)
							{
							String uri = item.url;
							boolean isCurrentTrack = item.isSameTrack( currentTrack );
							// Make sure the item's download status matches the file's existence
							if (activity.audioCacheService.contains( uri ))
								{
								CacheItem cacheItem = activity.audioCacheService.getItem( uri );
								if (cacheItem.downloaded)
									{
									// With keepCache off every downloaded mark is cleared; with it
									// on, a mark is cleared only when the file path does not
									// exist.
									if (!keepCache || (activity.audioCacheService == null || uri == null || uri.length() <= 0 || !new File( activity.audioCacheService.getFilePath( uri ) ).exists()))
										{
										// Download is marked as complete but the file isn't there
										activity.audioCacheService.setDownloaded( uri, false );
										needRefresh = true;
										}
									}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items that are downloadable and
								// not live start downloading without auto-play.
								if (isAutoDownloadOn && state == CacheItem.CacheState.QUEUED)
									{
									if (item.isDownloadable() && !item.stream.isLive())
										activity.audioCacheService.download( item.url, false, false );
									}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									{
									// A playing or streaming mark left on a track that is no
									// longer current is reset to STOPPED.
									if (!playlistAssigned || !isCurrentTrack)
										{
										activity.audioCacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
										needRefresh = true;
										}
									}
								}
							// See whether this is the current track and update the item's status
							if (playlistAssigned && isCurrentTrack)
								{
								if (activity.audioService.isPlaying())
									{
									if (activity.audioService.isStreaming())
										{
										activity.audioCacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
										needRefresh = true;
										}
									else
										{
										activity.audioCacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
										needRefresh = true;
										}
									}
								else if (activity.audioService.isPaused())
									{
									activity.audioCacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
									needRefresh = true;
									}
								}
							}
						}
					}
				else
					{
					// Without the audio service only the downloaded marks are checked against the
					// files.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
						{
						AudioItem item = activity.playlist.getItem( i );
						if (item != null)
							{
							String uri = item.url;
							// Make sure the item's download status matches the file's existence
							if (activity.audioCacheService.contains( uri ))
								{
								CacheItem cacheItem = activity.audioCacheService.getItem( uri );
								if (cacheItem.downloaded)
									{
									if (!keepCache || (activity.audioCacheService == null || uri == null || uri.length() <= 0 || !new File( activity.audioCacheService.getFilePath( uri ) ).exists()))
										{
										// Download is marked as complete but the file isn't there
										activity.audioCacheService.setDownloaded( uri, false );
										needRefresh = true;
										}
									}
								}
							}
						}
					}
				}
			else
				{
				if (activity.playlist != null)
					{
					AudioCacheService service = activity.audioCacheService;
					}
				}
			return needRefresh;
			}

		@Override
		protected final void onPostExecute(Object refreshObj)
			{
			// A cancelled task leaves the list alone even if it found changes.
			boolean refresh = ((Boolean)refreshObj).booleanValue();
			if (!isCancelled())
				{
				if (refresh && activity.recyclerView != null)
					{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
