/*
 * Runs a radio screen that shows a playlist of tracks, drives a bound audio playback service, and
 * offers per-track actions such as play, share, track info, caching and setting a track as a
 * ringtone. onCreate either builds the playlist straight from resource arrays or, when the arrays
 * call for expansion, asks a playlist manager service to load or expand it; the result then comes
 * back through PlaylistManagerReceiver. onStart binds the audio service and registers three
 * broadcast receivers, and onStop undoes both and saves the playlist. The playlist field is shared
 * with the service: it is handed over, replaced by the service's matching instance, or
 * resynchronised whenever either side changes. Playback state reaches the screen through
 * AudioServiceReceiver broadcasts, and the progress updater and blink task keep the time label
 * current.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

/**
 * Acts as the click listener for the control buttons and as the adapter's track-click and
 * context-menu listener, so every row tap and long-press lands in the methods below.
 */
public class Radio184976
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnItemContextMenuListener {

	private static boolean sFirstLaunch = true;

	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the "material"
	 * parent can be reached from here.
	 */
	private static MivorioActivity.ParentChecker sNavigationHelper = new MivorioActivity.ParentChecker();

	/**
	 * Holds the toolbar colour reported by onToolbarSwatchReady, which also paints the music
	 * controls background; it is only written when the reported colour is not -1.
	 */
	private int toolbarColor;

	/**
	 * Holds the last text passed to setTrackTitle, even when no title view exists yet; it is saved
	 * and restored across recreation and compared with the no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * Filled from the binder in onServiceConnected and cleared in onDestroy; until the connection
	 * arrives it is null, and the play, pause and stop handlers do nothing.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheBound;

	/**
	 * Set only when cacheConnection connects; the download, delete and cancel context actions fall
	 * back to starting AudioCacheService with an intent while it is null, except cancel, which
	 * then does nothing.
	 */
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and dropped in onStop, so a running cache pass never outlives the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Holds the view inflated for the track info dialog; onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Holds the vertical scroll of the track info dialog; it is saved only while the dialog is
	 * showing and reapplied by a posted scrollTo once the dialog has laid out.
	 */
	int trackInfoScrollY;
	/**
	 * These fields hold the rows of the track info dialog, filled by showTrackInfo or the metadata
	 * callback; onPrepareDialog hides any row whose value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Holds the track whose info is being fetched; it is parcelled into saved state and cleared
	 * when the result is shown, when the fetch is cancelled, when an asset cannot be opened, and
	 * in onDestroy.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Holds the running info fetch; the progress dialog's cancel listener and onDestroy both
	 * cancel it.
	 */
	Cancellable trackInfoTask;

	/**
	 * Holds the URL of the last live stream whose status page failed; it is written from the fetch
	 * error callback, and isNewTrackInfoUrl checks it so the next request for that stream skips
	 * the remote fetch.
	 */
	volatile String lastInvalidUrl;

	/**
	 * True when the resource arrays say the playlist must be expanded by the manager service; it
	 * then loads from and saves to the JSON file instead of being built in place.
	 */
	private boolean playlistExpandable;

	/**
	 * When set, the first track is played once the service connects or the list refreshes; both
	 * consumers clear it after use.
	 */
	private boolean pendingAutoPlay;

	/**
	 * Set while the framework retains a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Holds the refresh menu item, or null when the menu has no refresh action or is not built
	 * yet; showRefreshProgress defers its spinner while it is null.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records a spinner request that arrived before the menu existed; onCreateOptionsMenu honours
	 * it, and it is saved with the instance state.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides whether the options menu keeps the refresh item; expandable playlists turn it on.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is up; its OK and cancel handlers clear it, and onCreate
	 * reads the restored value to choose the max age passed to loadPlaylist.
	 */
	boolean showingTrackInfo;

	/**
	 * Holds the screen's playlist; it may be swapped for the service's equal instance on connect
	 * or for the manager's freshly loaded one.
	 */
	private Playlist playlist;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheDownloadHelper loaderTask;

	/**
	 * The control views below are found lazily by id; onStop nulls seekBar and trackTitleView so
	 * they are looked up again after the next start.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and the share text uses it to
	 * fetch the app name.
	 */
	int themeId = -1;

	// Permission request code of a pending ringtone request (1, 2 or 3) and the track it is for
	private int pendingRingtoneType = -1;
	/**
	 * -1 in both fields means no ringtone request is pending; every path that finishes or abandons
	 * a request resets both together.
	 */
	private int pendingPosition = -1;

	/**
	 * Re-read from preferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * One toast is reused so that quick mode toggles replace the shown text instead of queueing
	 * several toasts.
	 */
	private Toast statusToast = null;

	/**
	 * Both colours are overwritten by applyThemeColor, which onCreate calls; the play, pause and
	 * stop buttons and both labels are tinted with accentColor.
	 */
	private int accentColor = -536870913;
	private int highlightColor = -536870913;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds if either flag is set, so a bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These gate both the context menu entries and their handling; as initialised, only sharing is
	 * enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = false;

	/**
	 * Holds the visibility the next blink tick will apply, flipped on every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed, on the main thread, and used to move dialog and
	 * toast work from the fetch callbacks onto that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Holds the display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	/* const */ private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	/* const */ private final static int TRACK_INFO_REQUEST_DIALOG = 3;
	/* const */ private final static int TRACK_INFO_DIALOG = 2;

	/* const */ static final String IS_DIALOG_SHOWING_KEY = "ShowingTrackInfo";
	/* const */ static final String LAST_BAD_7HTML_URL_KEY = "LastBad7Html";
	/* const */ static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	/* const */ static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	/* const */ static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	/* const */ static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	/* const */ static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	/* const */ static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	/* const */ static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	/* const */ static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/* const */ static final String STATUS_TEXT_KEY = "StatusText";
	/* const */ static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	/* const */ static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	/* const */ static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

	/**
	 * On connect, adopts the service, refreshes the controls and reconciles the screen's playlist
	 * with the one the service already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service is reached through the binder's serviceReference; its get() can yield
			// null, which is why the following steps check audioService again.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Runs now because onStart's own call found no service yet.
			updatePlaybackUi();

			// Restarts the blink that onStop halted when this playlist is paused, so the time
			// label flashes again after returning.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one is given ours with autoplay off, so
				// connecting alone starts no playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Pass the playlist to the service if it doesn't have one
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					// When both describe the same playlist, the screen adopts the service's
					// instance so that the current index and state shown in the list are the
					// service's, and the adapter is pointed at it.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Plays the first track once per request, and only after the service and playlist
				// are both known.
				if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * On connect, adopts the cache service and switches it to this screen's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			final String CACHE_FILENAME = "Radio184976_cache.dat";
			// Switches the cache service to this screen's own file, so its entries are kept apart
			// from other screens' caches.
			audioCacheService.switchCache(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Drops the loader along with the lost cache connection.
			loaderTask = null;
		}
	};

	// Toggles the visibility of the current time to make it blink while paused
	private RepeatingTask blinkController = new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick applies the stored visibility and then flips it; for example, with
				// blinkVisible false the label is hidden and the next tick shows it again.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time label from the service position and reposts itself every
	 * 1000 ms while the service is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the label then shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The chain ends as soon as playback stops or pauses; updatePlaybackUi posts
					// it again when playing resumes.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Whether the parent screen can be reached is left to the shared static helper.
	 */
	@Override
	protected boolean isParentReachable() {
		return sNavigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * Builds the controls and list, restores saved dialog and menu state, and decides how the
	 * playlist is obtained.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio184976_activity_title);

		// The radio control layout is inflated into the stub; if inflation yields nothing, the
		// stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated layout keeps the id of its own root.
			stub.setInflatedId(ViewStub.NO_ID);
			View stubInflated = stub.inflate();
			if (stubInflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// A button missing from the layout is simply left without a listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The recycler must exist in audio_main, because it is used without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = AppInfo.getThemeId(this);
		}

		// True when the saved state had a track info dialog showing or a fetch still pending.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(IS_DIALOG_SHOWING_KEY);
			lastInvalidUrl = savedInstanceState.getString(LAST_BAD_7HTML_URL_KEY);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			// Puts the saved status text straight back into the title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		pendingAutoPlay = false;
		// While the manager is already loading, no second load is started; only the flags are
		// restored.
		boolean loading = Radio184976_PlaylistManager.isLoading(this);
		if (!loading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio184976_track_types, R.array.Radio184976_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age passed is one day in milliseconds (24 × 60 × 60 × 1000 =
				// 86,400,000), or 0 when a track info dialog or fetch is being restored.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000 : 0);
			}
			else {
				// A non-expandable playlist is built right here from the resource arrays and asset
				// folder, using the stored shuffle order and repeat OFF.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio184976/radio_playlist_651385_628627_184976";
				Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this, R.array.Radio184976_track_files, R.array.Radio184976_track_titles, R.array.Radio184976_track_descriptions, R.array.Radio184976_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.className = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshTrackList();
			}
		}
		else {
			// On a fresh start the flags are derived from the arrays; after recreation the
			// restored values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio184976_track_types, R.array.Radio184976_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If expansion is under way, the spinner is requested; it waits for the menu if the
			// menu is not built yet.
			if (Radio184976_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColor take the accent from the toolbar theme, until
		// onToolbarSwatchReady supplies a label colour.
		applyThemeColor(-1);
	}

	/**
	 * Saves the track info, menu and status state that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The key is absent when no fetch is pending, so onCreate then restores null.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
		}
		outState.putString(LAST_BAD_7HTML_URL_KEY, lastInvalidUrl);
		outState.putBoolean(IS_DIALOG_SHOWING_KEY, showingTrackInfo);
		// The scroll offset is written only while the dialog shows; otherwise onCreate falls back
		// to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds the audio service, registers the receivers and refreshes the controls each time the
	 * screen becomes visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds only when neither bound nor mid-bind, so repeated starts never bind twice; the
		// intent carries the START action and player type 3.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev628627.app651385.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and nulls the field, so every start registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app651385.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev628627.app651385.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev628627.app651385.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev628627.app651385.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev628627.app651385.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev628627.app651385.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Has no effect until the service is connected; onServiceConnected repeats it then.
		updatePlaybackUi();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * For expandable playlists, checks what the manager did while the screen was stopped: EXPANDED
	 * triggers a fresh expansion from resources, and SAVED reloads the file with a one-day max
	 * age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			// Check if the playlist expanded while we were stopped
			PlaylistStatus status = Radio184976_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylistFromResources();
			}
			else if (status == PlaylistStatus.SAVED) {
				long MAX_AGE = 24 * 60 * 60 * 1000;
				loadPlaylist(MAX_AGE);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that an instance is being retained; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Records the list position and playback state before the screen loses focus.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveListState();

		retainingInstance = false;
	}

	/**
	 * Releases everything onStart acquired and halts the UI timers, in an order that saves the
	 * playlist before the bindings go.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saves only when no save is already running, so two saves of the file never overlap.
		if (playlistExpandable && !Radio184976_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears both flags, so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The blink is started again by onServiceConnected after the next bind while paused, and
		// the progress updates by updatePlaybackUi while playing.
		if (blinkController != null) {
			blinkController.stop();
		}
		// Leaves the time label visible, so a blink halted mid-cycle does not leave it hidden.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Nulling the title view makes updatePlaybackUi read the title again after the next start,
		// since it only sets the title while the view is null.
		trackTitleView = null;
		seekBar = null;

		// Also clears any deferred spinner request; onRestart checks the manager's status afresh.
		hideRefreshProgress();
	}

	/**
	 * Cancels any track info fetch and drops the references held for it and for the service.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Keeps the share item only when showShareAction is set, and the refresh item only for
	 * expandable playlists, applying any spinner request that arrived before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// With the item removed, refreshMenuItem is nulled so that showRefreshProgress falls back
		// to a deferred request.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu; unmatched items and the shuffle items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		// Share text comes from the service's track title (unless it is the no_track string) plus
		// the item URL when the item shows one; otherwise from the playlist's current item; and
		// failing both, from the app name.
		case R.id.share: {
			consumed = true;
			String text = "";
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.showsUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = getNowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			break;
		}
		// Stopping goes through a start-service intent carrying the service's own stop action.
		case R.id.stop: {
			consumed = true;
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		}
		// The list position is saved first, so refreshTrackList can scroll back to it after the
		// playlist is rebuilt.
		case R.id.refresh: {
			consumed = true;
			saveListState();
			refreshPlaylistFromResources();
			Analytics.logEvent("Radio", "Refresh", "Radio184976");
			Analytics.trackEvent("Radio", "Refresh", null);
			break;
		}
		// consumed stays false for both shuffle items, so the item also reaches the superclass
		// after the order is stored.
		case R.id.shuffle_mode_on: {
			setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		// The repeat items count as handled only when a playlist exists.
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				consumed = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				consumed = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				consumed = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		}
		// Only shows a toast, whatever the playlist state.
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		}
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Dispatches the control buttons by view id.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		// Play hands the current playlist to the service and sends the playlist's current index,
		// or 0 when there is no playlist, together with player type 3.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.mivorio.dev628627.app651385.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				Analytics.logEvent("Radio", "Play", "Radio184976");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev) {
			// While the service plays this playlist, previous and next are sent to it; otherwise
			// only the local selection moves and the list redraws.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null) {
				// Change the current selection even if we are not playing
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null) {
				// Change the current selection even if we are not playing
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and a missing playlist or a null
			// mode counts as OFF.
			Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reconciles cache entries for the playlist's tracks with the files on disk and with what the
	 * service is playing; activity must be set before execute, since doInBackground uses it
	 * unchecked.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio184976 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both settings are read once per pass, before the loop.
				boolean keepExisting = CachePreferences.isKeepCache();
				boolean autoQueue = CachePreferences.isAutoDownload();
				if (activity.audioService != null) {
					AudioItem currentItem;
					// Only when the service plays this playlist is its current item compared;
					// otherwise AudioItem.empty() is used.
					boolean playingService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					if (playingService) {
						currentItem = activity.audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					// The loop also stops early if the task is cancelled.
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem itemAt = activity.playlist.getItem(index);
						if (itemAt != null) {
							String url = itemAt.url;
							boolean same = itemAt.isSameTrack(currentItem);
							// See if it is in the cache
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A downloaded mark is cleared unless keep-cache is on and the
								// file still exists; for example, with keep-cache off it is
								// cleared even when the file is present.
								if (cacheItem.downloaded && !(keepExisting && activity.isCachedFileAvailable(url))) {
									activity.audioCacheService.setDownloaded(url, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a queued entry starts downloading, but
								// only for a downloadable track that is not live.
								if (autoQueue && state == CacheItem.CacheState.QUEUED) {
									// This is a queued item, see if we should start it
									if (itemAt.isDownloadable() && !itemAt.stream.isLive()) {
										activity.audioCacheService.download(itemAt.url, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingService || !same)) {
									// It is marked as playing or streaming but it is not the
									// track we are playing now.
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED when paused.
							if (playingService && same) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem itemAt = activity.playlist.getItem(index);
						if (itemAt != null) {
							String url = itemAt.url;
							if (activity.audioCacheService.contains(url)
									&& activity.audioCacheService.getItem(url).downloaded
									&& !(keepExisting && activity.isCachedFileAvailable(url))) {
								activity.audioCacheService.setDownloaded(url, false);
								changed = true;
							}
						}
					}
				}
			}
			// The result tells onPostExecute whether any entry changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}

	/**
	 * Returns true only when there is a cache service, the URL is non-empty, and the file at the
	 * cache's path for that URL exists.
	 */
	private boolean isCachedFileAvailable(String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getFilePath(url)).exists();
	}

	/**
	 * Negative indices are ignored; any other tap plays that track.
	 */
	@Override
	public final void onTrackClick(int index) {
		if (index >= 0) {
			playTrackAt(index);
			Analytics.logEvent("Radio", "Play", "Radio184976");
		}
	}

	/**
	 * The menu item id carries the track index and the group id carries the action, which
	 * onContextItemSelected decodes; track info is offered only for an existing item, and the
	 * ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the group id as the action and the item id as the track index; an id of -1 and
	 * unknown groups go to the superclass, while every other group counts as consumed even when
	 * nothing could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean consumed;
		int index = menuItem.getItemId();
		if (index != -1) {
			int groupId = menuItem.getGroupId();
			switch (groupId) {
			// The ringtone, notification and alarm groups each need the system write-settings
			// permission first, and then storage permission inside setRingtoneWithPermission.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, index);
					}
					else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			// Shares the track's now-playing text, falling back to the app name when the text is
			// empty.
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String text = getNowPlayingText(item);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Stores the track and shows the progress dialog; the fetch itself is started by
			// onPrepareDialog.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						item.stream.isLive();
						pendingTrackInfoItem = item;
						showDialog(TRACK_INFO_REQUEST_DIALOG);
					}
				}
				break;
			// Downloads and then plays the track, through the bound cache service if present or
			// else by starting it with a DOWNLOAD intent; live or non-downloadable tracks are
			// skipped.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.stream.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.url, false, true);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", item.url);
							intent.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", true);
							startService(intent);
						}
						Analytics.logEvent("Radio", "Play", "Radio184976");
					}
				}
				break;
			// Downloads the track the same way, but without autoplay.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.stream.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.url, false, false);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", item.url);
							intent.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						audioCacheService.cancelDownload(item.url);
					}
				}
				break;
			case 14:
				playTrackAt(index);
				Analytics.logEvent("Radio", "Play", "Radio184976");
				break;
			case 15:
				playTrackAt(index);
				Analytics.logEvent("Radio", "Play", "Radio184976");
				break;
			// Pause and stop act only when the chosen index is the current track of the playlist
			// the service is playing.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// Resets the track's cached progress to 0; if it is the service's current track, the
			// service is reset as well; the list redraws only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.reset();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						changed = true;
					}
					else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file, directly or through a DELETE intent when the cache service
			// is not bound.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.url);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", item.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			consumed = true;
		}
		else {
			consumed = super.onContextItemSelected(menuItem);
		}
		return consumed;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing the given max age; the
	 * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		final String FILENAME = "Radio184976_playlist.json";
		Intent loadPlaylistIntent = new Intent("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.action.LOAD", null, this, Radio184976_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", FILENAME);
		loadPlaylistIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylistIntent);
	}

	/**
	 * Hands the manager an empty playlist carrying this screen's folder and modes, then asks it to
	 * expand the resource arrays into it and save the result; the spinner stays until an EXPANDED
	 * broadcast or an expansion error arrives.
	 */
	private void refreshPlaylistFromResources() {
		Intent intent = new Intent("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio184976_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio184976/radio_playlist_651385_628627_184976";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = this.getClass().getName();
		Radio184976_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID", R.array.Radio184976_track_files);
		intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio184976_track_titles);
		intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio184976_track_descriptions);
		intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio184976_track_types);
		final String FILENAME = "Radio184976_playlist.json";
		intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls back
	 * to the row saved by saveListState.
	 */
	private void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio184976));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int topIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(topIndex);
				}
			}
			// A pending autoplay starts track 0 only if the service is stopped, or paused on
			// another playlist; the request is cleared either way.
			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrackAt(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * The choice stored by setPlaybackOrder comes first; without one, the playlist's mode, then
	 * the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode order = null;
		String saved = getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		if (saved != null) {
			// valueOf throws if the stored text is not a ShuffleMode constant name;
			// setPlaybackOrder only ever stores name().
			order = Playlist.ShuffleMode.valueOf(saved);
		}
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			}
			else if (audioService != null) {
				order = audioService.getShuffleMode();
			}
			else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Applies the order to the screen's playlist and to the service's, then stores it under
	 * PLAYLIST_MODE, which getPlaybackOrder reads first.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode order, String message) {
		if (playlist != null) {
			playlist.shuffleMode = order;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = order;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		// The menu passes a null message, so only the shuffle button shows a toast.
		if (message != null && message.length() > 0) {
			showStatusToast(message);
		}
	}

	/**
	 * Applies the repeat mode to the service and to the playlist, then stores its name under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showStatusToast(message);
		}
	}

	private void showStatusToast(String text) {
		if (text != null && text.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when the manager reports NO_POSITION, along with
	 * the playlist's playback state and current index.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == RecyclerView.NO_POSITION) {
				topIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Makes the index current and looks the item up through the adapter; nothing is sent unless
	 * both the adapter item and the service exist.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem itemAt = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (itemAt != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev628627.app651385.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the title view makes updatePlaybackUi read the new track's title.
			trackTitleView = null;
			// If the service is not bound, it is bound with the play intent, and
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Swaps the refresh item's view for an indeterminate spinner, or records the request while the
	 * menu is not built.
	 */
	private void showRefreshProgress() {
		final int indicatorId = R.layout.actionbar_indeterminate_progress;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, indicatorId);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * statusText is updated even when no title view is found, so the text still survives a state
	 * save.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Updates the title, time and buttons only while the service plays this playlist; the title is
	 * set only when the view was cleared, and a playing service starts the one-second updater.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is handed to the manager before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent pmIntent = new Intent("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.action.SAVE", null, this, Radio184976_PlaylistManager.class);
		final String FILENAME = "Radio184976_playlist.json";
		pmIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", FILENAME);
		Radio184976_PlaylistManager.setCurrentPlaylist(playlist);
		startService(pmIntent);
	}

	/**
	 * Compares the screen's playlist with the one the service currently holds.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	// Matches the current track of a freshly loaded playlist to the one the service is playing
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service's playlist is not equal to the screen's current one, the new
				// playlist must be the same one as the service's, or nothing changes, not even the
				// service.
				Playlist.ensureLoaded();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is kept if its item matches the service's
					// current item; otherwise the current item is looked up in the new playlist,
					// first as an item and then by URL. For example, if index 4 holds another
					// track, the track's position is searched for, and -1 leaves the new
					// playlist's index untouched.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service has a playlist, and the
				// service then takes the new instance.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reflects playback broadcasts in the controls, ignoring all of them unless the service is
	 * playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev628627.app651385.broadcast.STATE_CHANGED".equals(action)) {
					String playbackStateName = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.STATE");
					intent.getIntExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant, or valueOf throws.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateName);
					switch (state) {
					// Preparing shows the new title and the pause button, halts the blink, and
					// zeroes the seek bar and time.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows the play button and starts the blinking time label.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					// Stopped zeroes the progress and restores the play button; the title is
					// blanked unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// The list redraws after every state change so the rows show the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev628627.app651385.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app651385.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app651385.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev628627.app651385.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					}
					else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);
				}
				else if (!"com.mivorio.dev628627.app651385.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev628627.app651385.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Creates the track info dialog and the progress dialog shown while the info is fetched; other
	 * ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TRACK_INFO_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear the flag, so a later save does not bring
							// the dialog back.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case TRACK_INFO_REQUEST_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the fetch and removes the dialog, so the next showDialog builds a
			// fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(TRACK_INFO_REQUEST_DIALOG);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Fills the info dialog from the track info fields, and for the request dialog starts the
	 * matching fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo && trackInfoView != null) {
				final ScrollView scrollView;
				TextView valueView;
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty title shows the track_has_no_title text; each optional field shows
					// its heading, divider and value only when it is non-empty.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					}
					else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoArtist);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoAlbum);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoYear);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoShoutcast);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoDescription);
						valueView.setVisibility(View.VISIBLE);
						// The scroll is restored inside a posted runnable so it runs after layout;
						// only the description branch restores it.
						scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case TRACK_INFO_REQUEST_DIALOG:
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// A live stream fetches its status page unless its URL failed last time, in which
				// case the item is shown without status.
				if (item.stream.isLive()) {
					if (isNewTrackInfoUrl(item.url)) {
						pendingTrackInfoItem = item;
						TrackInfoListener<ShoutcastInfo> callback = new TrackInfoListener<ShoutcastInfo>() {
							@Override
							public void onResult(final ShoutcastInfo info) {
								showTrackInfo(item, info);
							}
							@Override
							public void onError(String url, int errorCode) {
								// The status page failed: its URL is skipped next time, and the item shows without it.
								lastInvalidUrl = item.url;
								showTrackInfo(item, ShoutcastInfo.empty());
							}
						};
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.url});
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					// Non-live tracks read their tags, from the asset file when the item is an
					// asset or otherwise from the remote URL.
					pendingTrackInfoItem = item;
					// The helper shows the tags read from the file (title and description when there are none).
					TrackInfoListener<TrackInfo> callback = new Radio184976MetadataCallback(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String filename = item.url;
							String folder = (playlist != null) ? playlist.folder : "Radio184976/radio_playlist_651385_628627_184976";
							// A non-empty folder is prefixed: folder "F" and URL "a.mp3" give
							// "F/a.mp3"; a null or empty folder leaves the URL as it is.
							if (! (folder == null || "".equals(folder)) ) {
								filename = folder + "/" + filename;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(TRACK_INFO_REQUEST_DIALOG);
										Toast.makeText(Radio184976.this, getString(R.string.error_no_track_info, item.title), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.url});
					}
				}
			}
			else {
				// Without an item, the dialog is removed and an error toast is shown from a posted
				// runnable.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(TRACK_INFO_REQUEST_DIALOG);
							Toast.makeText(Radio184976.this, R.string.error_no_track_info_unknown, Toast.LENGTH_LONG).show();
						}
					});
				}
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
	}

	/**
	 * A null URL is never new; any other URL is new unless it equals lastInvalidUrl.
	 */
	private boolean isNewTrackInfoUrl(String url) {
		return url != null && !url.equals(lastInvalidUrl);
	}

	/**
	 * Clears the fetch state at once, then on the handler's thread replaces the progress dialog
	 * with the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(TRACK_INFO_REQUEST_DIALOG);
					// With real info, the title becomes the item title, two line breaks and the
					// song title (or the item title alone when the song title is empty), and the
					// status block lists online state, listeners, peak, maximum and bitrate; with
					// null info, or the same object empty() returns, the title and an empty status
					// are used.
					if (info != null && info != ShoutcastInfo.empty()) {
						String nl = System.getProperty("line.separator");
						trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + nl + nl + info.getSongTitle() : item.title;
						StringBuilder status = new StringBuilder();
						status
								.append((info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								.append(nl)
								.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
								.append(nl)
								.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
								.append(nl)
								.append(getString(R.string.metadata_max_listeners, info.maxListeners))
								.append(nl)
								.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = status.toString();
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					// The error callback sets lastInvalidUrl before calling here, so a failed
					// fetch is logged as invalid.
					if (isNewTrackInfoUrl(item.url)) {
						Analytics.trackEvent("Radio", "Show Track Info", "Valid 7.html");
					}
					else {
						Analytics.trackEvent("Radio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * From API 23 (M) the system write-settings grant is checked; earlier releases are treated as
	 * granted.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Remembers the request; OK opens the system write-settings screen for this package, and the
	 * result returns through onActivityResult, while Cancel or dismissal drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRingtoneType = requestCode;
		pendingPosition = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev628627.app651385"));
					startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingPosition = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingPosition = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Needs external storage write permission; the ringtone type (1, 2 or 3) doubles as the
	 * permission request code, so onRequestPermissionsResult can map it back.
	 */
	private void setRingtoneWithPermission(int requestCode, int index) {
		pendingRingtoneType = requestCode;
		pendingPosition = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Radio184976.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType
									);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingPosition = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingPosition = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode
						);
			}
		}
		else {
			// With the permission already granted, the type is set at once: 1 ringtone, 2
			// notification, 3 alarm; the request is then cleared.
			switch (requestCode) {
			case 1:
				setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Applies the type for a granted request; the pending request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRingtoneType = -1;
		pendingPosition = -1;
	}

	/**
	 * Once write settings are allowed, the stored request re-enters setRingtoneWithPermission for
	 * the storage check; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingPosition != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingPosition);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Example: title "Song", artist "Ann", no album and year "1999" give "Song (Ann, 1999)", then
	 * a space and the URL if the item shows it. Without a title the URL alone is used, or "". A
	 * non-empty result is wrapped in the listening_to string; a null item, or one with nothing to
	 * describe, gives "".
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				String trackInfo = item.title;
				// Missing parts are skipped, with commas only between those present: album "Disc"
				// and year "2001" without an artist give "Song (Disc, 2001)".
				if (haveArtist || haveAlbum || haveYear) {
					trackInfo += " (";
					if (haveArtist) {
						trackInfo += artist;
						if (haveAlbum) {
							trackInfo += ", " + album;
						}
						if (haveYear) {
							trackInfo += ", " + year;
						}
					}
					else if (haveAlbum) {
						trackInfo += album;
						if (haveYear) {
							trackInfo += ", " + year;
						}
					}
					else if (haveYear) {
						trackInfo += year;
					}
					trackInfo += ")";
				}
				if (item.showsUrl()) {
					String urlToPlay = item.url;
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += urlToPlay;
				}
				nowPlayingText = trackInfo;
			}
			else {
				// Without a title, the URL alone is used, or "" when it is empty too.
				nowPlayingText = (item.url != null && item.url.length() > 0) ? item.url : "";
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Needs mounted external storage, a valid index and a non-live track, and a phone for the
	 * ringtone type; SetRingtoneService then receives the item, folder and type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem realItem = null;
				if (playlist.isValidIndex(index)) {
					realItem = playlist.getItem(index);
				}
				if (realItem != null) {
					if (!realItem.stream.isLive()) {
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_ITEM", realItem);
							ringtoneIntent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringtoneIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						String name = getRingtoneTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, name);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String name = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, name);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Returns true also when no TelephonyManager is available; it is false only for
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return !(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev628627.app651385.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	/**
	 * Applies playlist manager results: loaded or expanded playlists replace the screen's, a
	 * missing file triggers expansion from resources, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: the service is re-pointed only if it
				// has no playlist or holds one the same as the screen's old one.
				boolean syncService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					syncService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Radio184976_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The loaded playlist gets repeat OFF and the stored shuffle order before it
					// is matched to the service and shown.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshTrackList();
					// Only the loaded branch saves again; the expand branch relies on the
					// manager's save-after-expanding extra.
					savePlaylist();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// Restarts the blink if this playlist is paused, as onServiceConnected does.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylistFromResources();
			} else if ("com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					syncService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Radio184976_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshTrackList();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if (!"com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev628627.app651385.Radio184976.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * The pause button shows only when playback is on and the service plays this playlist; for
	 * example, playing=true with another playlist in the service still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingService = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playingService ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playingService ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * -1 means no toolbar colour; the label colour is passed on unchanged either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int actionBarColor, int labelColor) {
		if (actionBarColor != -1) {
			toolbarColor = actionBarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(labelColor);
	}

	/**
	 * A labelColor of -1 takes the accent from the toolbar theme attribute; any other value is
	 * used as the accent, which then tints the play, pause and stop buttons and both labels.
	 */
	private void applyThemeColor(int labelColor) {
		if (labelColor == -1) {
			int themeAttributeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeAttributeId != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, themeAttributeId);
				accentColor = ThemeUtils.getAccentColor(themedContext);
			}
		}
		else {
			accentColor = labelColor;
		}

		highlightColor = accentColor;
		int themeAttributeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeAttributeId != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, themeAttributeId);
			highlightColor = ThemeUtils.getAccentColor(themedContext, accentColor);
		}

		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

}
