/*
 * An Android activity that lists a radio playlist in a RecyclerView and controls playback through
 * a bound AudioService. onCreate either builds the playlist straight from resource arrays or, for
 * an expandable one, asks Radio184980_PlaylistManager to load or expand it; the result comes back
 * as a broadcast to PlaylistManagerReceiver, which installs it with refreshPlaylistView and aligns
 * it with the service in syncServicePlaylist. onStart binds the service and registers three
 * receivers, and onStop unbinds and unregisters them, so service broadcasts only reach these
 * controls between those two calls. Context-menu actions carry the track index as the menu item
 * id. Ringtone actions run through a write-settings check and then a storage-permission check, and
 * the request in progress is held in pendingRequestCode and pendingTrackIndex. Track info is
 * fetched asynchronously when its progress dialog is prepared, and the dialog's state is saved and
 * restored with the instance bundle.
 */
package com.mivorio.dev628627.app651385;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.text.TextUtils;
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
 * Implements the button click listener and the adapter's track-click and context-menu callbacks,
 * so the PlaylistAdapter passes row taps and long-presses back to this activity, which then talks
 * to the service.
 */
public class Radio184980 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * Storage-permission request codes, one per sound type. The same value is kept in
	 * pendingRequestCode, and the switches in checkStoragePermissionAndSetRingtone and
	 * onRequestPermissionsResult map it back to a RingtoneManager type.
	 */
	private static final int REQ_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE	= 1;
	private static final int REQ_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION= 2;
	private static final int REQ_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM		= 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult uses it to pick up the
	 * pending ringtone request once the user returns.
	 */
	private static final int REQ_CODE_WRITE_SETTINGS								= 50;

	// Dialogs
	private static final int DIALOG_TRACK_INFO			= 2;
	/**
	 * Managed dialog ids. Showing DIALOG_GETTING_TRACK_INFO starts the fetch in onPrepareDialog,
	 * and each finished fetch removes it and shows DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO	= 3;

	// Context menu groups
	private static final int CONTEXT_MENU_GROUP_RINGTONE		= 1;
	/**
	 * The group id picks the action in onContextItemSelected and the item id carries the track
	 * index. onCreateTrackContextMenu adds only the track-info, ringtone, notification, alarm and
	 * share groups.
	 */
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION	= 2;
	private static final int CONTEXT_MENU_GROUP_ALARM			= 3;
	private static final int CONTEXT_MENU_GROUP_SHARE			= 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO		= 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD		= 11;
	private static final int CONTEXT_MENU_GROUP_CACHE			= 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD	= 13;
	private static final int CONTEXT_MENU_GROUP_PLAY			= 14;
	private static final int CONTEXT_MENU_GROUP_RESUME			= 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE			= 16;
	private static final int CONTEXT_MENU_GROUP_STOP			= 17;
	private static final int CONTEXT_MENU_GROUP_RESTART			= 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_CACHE	= 19;

	// Player mode
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The list the adapter shows. It is null until onCreate builds it or the playlist manager
	 * delivers it. onServiceConnected swaps in the service's own instance when both are the same
	 * list.
	 */
	private Playlist playlist;
	private CacheDownloadHelper pendingCacheHolder;

	// Options menu
	private MenuItem refreshMenuItem;
	/**
	 * -1 until AppInfo.getThemeId is called in onCreate.
	 */
	int audioListIcon = -1;

	// User interface
	protected RecyclerView recyclerView;
	/**
	 * Restores the scroll position from the listIndex preference in refreshPlaylistView, and
	 * supplies the first fully visible row that savePlaylistState records.
	 */
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Scroll offset of the info dialog. onSaveInstanceState captures it and onPrepareDialog
	 * reapplies it with a posted scrollTo, so a long description keeps its place when the activity
	 * is recreated.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by onPrepareDialog. Apart from the title, a null or empty value hides that
	 * section's heading, divider and text together.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info dialog should be showing. The dialog's OK and cancel handlers clear it,
	 * and it is saved so that onCreate can accept a playlist of any age when it restores the
	 * dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * The fetch in progress. The progress dialog's cancel handler and onDestroy cancel it, and
	 * every result or error path in onPrepareDialog and showTrackInfo sets it back to null.
	 */
	Cancellable trackInfoTask;
	/**
	 * The item whose info is being fetched. A non-null value means a fetch is under way;
	 * onSaveInstanceState saves it as a parcelable and onCreate reads it back.
	 */
	AudioItem trackInfoItem;
	/**
	 * URL of the last live stream whose metadata request failed. isNewTrackInfo returns false for
	 * this URL, so that stream is not fetched again and opens the dialog with empty metadata.
	 */
	volatile String lastBadTrackInfoHtml;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	// User interface state
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps the refresh item. It is set to true only when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when showRefreshProgress runs before onCreateOptionsMenu has created refreshMenuItem, so
	 * the progress view can be applied once the menu exists. It is saved across recreation.
	 */
	private boolean refreshProgressPending;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainedForConfig;
	/**
	 * The last text passed to setTrackTitle. It is saved and restored, and the stopped-state
	 * checks compare it with the no-track string.
	 */
	private String statusText;
	/**
	 * A request to play track 0 once both the playlist and the service are ready. onCreate resets
	 * it to false, and refreshPlaylistView and onServiceConnected each clear it after acting on
	 * it.
	 */
	private boolean pendingAutoStart;
	private View trackInfoView;
	/**
	 * The ringtone request in progress, where -1 in both fields means none. Each permission chain
	 * sets both fields at its start and resets both when it ends or is cancelled, so they always
	 * change together.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	// Theme colors
	private int toolbarColor;
	/**
	 * ARGB color for the play, pause and stop icons and for the title and time text.
	 * applyToolbarColor replaces this starting value in onCreate when the toolbar theme attribute
	 * resolves.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int themeColorFiltered = 0xDFFFFFFF;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Toast toast = null;
	/**
	 * bound becomes true in onServiceConnected. binding is set when bindService is called, so
	 * onStart does not bind a second time, and onStop unbinds when either flag is set.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private boolean cacheServiceBound;
	/**
	 * Switches for the context-menu entries and their handlers. With these starting values, share
	 * is the only one of the ringtone, notification, alarm and share entries that gets added.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean shareActionEnabled = false;
	/**
	 * Phase of the paused-time blink. Each tick of blinkPlayPauseIndicator flips it, so the time
	 * view alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Cancelled and cleared in onStop, so its background loop stops when the screen is no longer
	 * visible.
	 */
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * Created while the activity is being constructed on the main thread, so the runnables it
	 * receives, which remove or show dialogs, run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate. It stays -1 if no display is returned.
	 */
	private int rotation = -1;

	// Blinks the current time while playback is paused
	private RepeatingTask blinkTask = new RepeatingTask(new Runnable()
	{
		@Override
		public void run()
		{
			blinkPlayPauseIndicator();
		}
	});

	// Parent checking	
	private static ParentChecker parentChecker = new ParentChecker();
	private static boolean enabledFlag = true;

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static ParentChecker whether the parent is reachable, using the key
		// "material".
		return parentChecker.isReachable(this, "material"); //$NON-NLS-1$
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Stores the request code and index first, so later branches (the dialog callbacks and
	 * onRequestPermissionsResult) can read them. If permission is already granted, the sound is
	 * set at once and the pending pair is cleared. Otherwise the permission is requested, with a
	 * rationale dialog first when the platform says one should be shown.
	 */
	private void checkStoragePermissionAndSetRingtone(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		// Check WRITE_EXTERNAL_STORAGE permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// No WRITE_EXTERNAL_STORAGE permission yet; show rationale first if needed,
			// otherwise request the permission directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingRequestCode rather than the method argument because
								// this runs later, inside the dialog callback. The field still
								// holds the value stored at the start of the method.
								ActivityCompat.requestPermissions(Radio184980.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Negative, cancel and any other button all drop the request, so a
								// later permission result cannot act on an old track index.
								pendingRequestCode = -1;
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
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
				// REQ_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_[TYPE] attempt will be closed
				// by onRequestPermissionsResult.
			}
		}
		else
		{
			// Already have WRITE_EXTERNAL_STORAGE permission; can set ringtone
			switch (requestCode)
			{
			// Maps each request code to its RingtoneManager type. An unknown code sets nothing but
			// still clears the pending pair.
			case REQ_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQ_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case REQ_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Only a grant in the first slot counts, and an empty results array is treated as a denial.
	 * Codes other than the three storage codes go to super. The pending pair is cleared afterwards
	 * in every case, including the super path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case REQ_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQ_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQ_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Used when Settings.System.canWrite is false. It stores the pending pair and, on OK, opens
	 * the system write-settings screen for this package. The chain resumes in onActivityResult,
	 * which continues to checkStoragePermissionAndSetRingtone if writing is now allowed.
	 */
	private void checkWriteSettingsPermissionAndSetRingtone(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the write-settings entry for this application
						// rather than the general list.
						intent.setData(Uri.parse("package:com.mivorio.dev628627.app651385")); //$NON-NLS-1$
						startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
					}
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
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
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void setAsRingtone(int index, int type)
	{
		// Checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and for TYPE_RINGTONE only, hasTelephony. Each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null)
				{
					if (item.stream.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The write itself is done by SetRingtoneService, which receives the item,
						// the playlist folder and the type. Its outcome is broadcast to
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_ITEM", item); //$NON-NLS-1$
						intent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_FOLDER", playlist.folder); //$NON-NLS-1$
						intent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_TYPE", type); //$NON-NLS-1$
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the localized type name used in the toasts. Any type other than the three
	 * RingtoneManager constants throws IllegalArgumentException, so callers must pass only those.
	 */
	private String getRingtoneTypeName(int type)
	{
		String name;
		switch (type)
		{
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
			throw new IllegalArgumentException("Invalid type: " + type); //$NON-NLS-1$
		}
		return name;
	}

	/**
	 * Inflates the full menu and removes the items this screen does not use. refreshMenuItem is
	 * captured here, and a progress request that arrived before the menu existed is applied now
	 * through refreshProgressPending.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			// There is a refresh action
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending)
				showRefreshProgress();
		}
		else
		{
			// No refresh action
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio"; //$NON-NLS-1$
	}

	/**
	 * Order matters here. The controls stub is inflated before the buttons are looked up. The
	 * saved bundle is read before the playlist is chosen, because showingTrackInfo changes the
	 * accepted playlist age. The manager is asked whether it is already expanding, so recreation
	 * during a refresh does not start a second expand.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set up the Activity
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio184980_activity_title);

		// Set up the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// With NO_ID, the inflated layout keeps the id from its own XML.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		// A button may already be cached. Each lookup is guarded, so a control missing from the
		// layout is left without a listener instead of causing a crash.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Find the RecycleView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes do not change its own size, so it can skip a
		// full relayout on each notifyDataSetChanged.
		recyclerView.setHasFixedSize(true);

		// Set up the layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the app icon
		if (audioListIcon == -1)
			audioListIcon = AppInfo.getThemeId(this);

		// This local shadows the field. It also becomes true when a fetch was in progress, so the
		// age check below accepts any saved playlist, while the field itself takes only the saved
		// flag.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Restore showingTrackInfo and lastBadTrackInfoHtml
			showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html"); //$NON-NLS-1$

			// If an AudioItem parcelable is returned, track info was still being fetched
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
			// A saved parcelable means a fetch was under way when the activity went away. The item
			// is kept, and the restore is treated like showing info for the playlist age check.
			if (trackInfoItem != null)
				showingTrackInfo = true;

			// Restore track info members
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); //$NON-NLS-1$
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); //$NON-NLS-1$
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); //$NON-NLS-1$
			trackInfoYear = savedInstanceState.getString("TrackInfoYear"); //$NON-NLS-1$
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); //$NON-NLS-1$
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); //$NON-NLS-1$
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$

			// Get status (track title or message)
			statusText = savedInstanceState.getString("StatusText"); //$NON-NLS-1$
			// Shown at once, so the title line shows the last status before any service broadcast
			// updates it.
			if (statusText != null)
				setTrackTitle(statusText);

			// Restore "start progress when ready" flag
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady"); //$NON-NLS-1$

			// Restore action flags
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); //$NON-NLS-1$
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); //$NON-NLS-1$
		}

		pendingAutoStart = false;
		// isExpanding is checked first so an expand already running in the manager is not started
		// again. In the else branch the spinner is shown and the result arrives later through
		// PlaylistManagerReceiver.
		if (!Radio184980_PlaylistManager.isExpanding(this))
		{
			// Not expanding playlist now (may have just rotated)
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio184980_track_types,
					R.array.Radio184980_track_files);
			if (playlistExpandable)
			{
				// Playlist is expandable; we need the refresh action
				needRefreshAction = true;

				// Load the saved playlist
				// Normally accept one that's up to 1 day old;
				// when track info is being restored accept any playlist
				long maxAgeMillis = 1000 * 60 * 60 * 24;
				if (showingTrackInfo)
					maxAgeMillis = 0;
				// The one-day limit 1000*60*60*24 is 86,400,000, computed in int and far below
				// Integer.MAX_VALUE, so it does not overflow before being widened to long.
				// loadPlaylist only starts the manager, so playlist stays null until
				// PLAYLIST_LOADED arrives or PLAYLIST_NOT_LOADED leads to expandPlaylist.
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Playlist is not expandable
				// Create the playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio184980/radio_playlist_651385_628627_184980"; //$NON-NLS-1$
				Playlist.PlaylistBuilder tracksBuilder = builder.withTracks(this,
						R.array.Radio184980_track_files,
						R.array.Radio184980_track_titles,
						R.array.Radio184980_track_descriptions,
						R.array.Radio184980_track_types);
				// expandPlaylist uses the same folder, modes and class name, so a playlist built
				// here and one expanded by the manager carry matching settings.
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.className = getClass().getName();
				playlist = tracksBuilder.build();

				// Populate RecycleView with playlist
				refreshPlaylistView();
			}
		}
		else
		{
			// Expanding
			if (savedInstanceState == null)
			{
				// Not just configuration change?  Probably Activity was destroyed
				// Get the playlist expandable flag and the need-refresh flag
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio184980_track_types,
						R.array.Radio184980_track_files);
				// Without a saved bundle the flags were not restored, so they are worked out again
				// from the resource arrays.
				needRefreshAction = playlistExpandable;
			}
			// If the menu is not built yet, showRefreshProgress only records the request, and
			// onCreateOptionsMenu applies it later.
			if (Radio184980_PlaylistManager.isLoadingOrExpanding(this))
				showRefreshProgress();
		}

		// Set so the volume controls will control streamed music stream type
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// User interface
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		Display display = wm.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 means no explicit color, so applyToolbarColor takes the accent color from the toolbar
		// theme attribute.
		applyToolbarColor(-1);
	}

	/**
	 * Cancels any running info fetch so its listener does not show dialogs on a destroyed
	 * activity, and drops the service reference. The binding itself is released in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Builds each managed dialog once; the Activity caches it, so per-show contents are filled in
	 * onPrepareDialog. The info view is inflated here and kept in trackInfoView for that purpose.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Clearing the flag stops onSaveInstanceState from asking for the info
							// dialog again, and lets onCreate go back to the one-day playlist age.
							showingTrackInfo = false;
						}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
				.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
			// showDialog builds a fresh one. With no task set, nothing is cleared.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Runs before every showDialog. For the info dialog it fills each section from the trackInfo
	 * fields. For the progress dialog it starts the fetch, so showing DIALOG_GETTING_TRACK_INFO is
	 * what triggers the stream, asset or remote read.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// The view is filled only while showingTrackInfo is set; otherwise it keeps whatever
			// it showed last.
			if (showingTrackInfo && trackInfoView != null)
			{
				// Title
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// A missing title shows a placeholder string instead of hiding the row, unlike
					// the other sections.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}
				// Artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Every optional section follows one rule: heading, divider and text are shown
				// together when the value is non-empty and hidden together otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				// Shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				// Description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollview = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
						if (scrollview != null)
						{
							// The scroll is posted so it runs after the new text is laid out.
							// Scrolling immediately could be clamped to the old content height.
							scrollview.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// Copied into a final local so the listeners below capture this item even if the field
			// is cleared or replaced before they run.
			final AudioItem item = this.trackInfoItem;
			if (item != null)
			{
				// Live streams get Shoutcast metadata. A URL that failed before, or a null URL,
				// skips the fetch and opens the dialog with only the item's own title and
				// description.
				if (item.stream.isLive())
				{
					// Internet stream
					if (isNewTrackInfo(item.url))
					{
						// Need new Shoutcast metadata
						this.trackInfoItem = item;
						TrackInfoListener<ShoutcastInfo> listener =
							new TrackInfoListener<ShoutcastInfo>()
						{
							@Override
							public void onResult(ShoutcastInfo info)
							{
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int errorCode)
							{
								// Remember the stream whose metadata could not be read
								lastBadTrackInfoHtml = item.url;
								// A failed request still opens the info dialog, with empty
								// metadata.
								showTrackInfo(item, ShoutcastInfo.empty());
							}
						};

						// Start async task to get Shoutcast metadata
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						this.trackInfoTask = task;
						task.execute(item.url);
					}
					else
					{
						// Metadata for this stream could not be read before
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					// Audio track or podcast episode
					this.trackInfoItem = item;
					TrackInfoListener<TrackInfo> listener =
						new TrackInfoListener<TrackInfo>()
					{
						@Override
						public void onResult(TrackInfo trackInfo)
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							String title = trackInfo.title;
							// The embedded title is used when non-empty, otherwise the playlist
							// title. Shoutcast is set to empty so that section is hidden for
							// files.
							if (title != null && title.length() > 0)
								trackInfoTitle = title;
							else
								trackInfoTitle = item.title;
							trackInfoArtist = trackInfo.artist;
							trackInfoAlbum = trackInfo.album;
							trackInfoYear = trackInfo.year;
							trackInfoShoutcast = ""; //$NON-NLS-1$
							trackInfoDescription = item.description;
							// Clearing both fields marks the fetch as finished before the info
							// dialog is shown, so a save at that point does not record a fetch in
							// progress.
							trackInfoTask = null;
							trackInfoItem = null;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}

						@Override
						public void onError(String url, int errorCode)
						{
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										Radio184980.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
						}
					};

					// Start async task to get track info
					if (item.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						this.trackInfoTask = task;
						try
						{
							String path = item.url;
							// Asset paths are prefixed with the playlist folder, or the default
							// folder when there is no playlist. For example, url a.mp3 in folder F
							// opens F/a.mp3; an empty folder leaves the url unchanged.
							String folder = playlist != null ? playlist.folder : "Radio184980/radio_playlist_651385_628627_184980"; //$NON-NLS-1$
							if (folder != null && !"".equals(folder)) //$NON-NLS-1$
								path = folder + '/' + path;
							// openFd throws IOException when the asset cannot be opened, for
							// example when it is missing or stored compressed. The catch clears
							// the fetch state and posts the dialog removal.
							task.execute(getAssets().openFd(path));
						}
						catch (IOException e)
						{
							// Couldn't open asset
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									Radio184980.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(listener);
						this.trackInfoTask = task;
						task.execute(item.url);
					}
				}
			}
			else
			{
				// AudioItem is null
				if (handler != null)
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Radio184980.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			break;
		}
	}

	/**
	 * True only for a non-null URL that differs from the last failed one. After a failure on URL
	 * U, U gives false and any other URL gives true.
	 */
	private boolean isNewTrackInfo(String uri)
	{
		return uri != null && !uri.equals(lastBadTrackInfoHtml);
	}

	/**
	 * Called by the Shoutcast listener and directly when a known-bad stream skips the fetch. It
	 * clears the fetch state at once, then builds the texts and shows the dialog in a runnable
	 * posted to the main-thread handler.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Radio184980.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					// empty() is compared by identity, so only that instance or null means no
					// metadata.
					if (info == null || info == ShoutcastInfo.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = ""; //$NON-NLS-1$
					}
					else
					{
						// With item title T and song title S, the title becomes T, two line
						// separators, then S, so the station name sits above the current song. An
						// empty song title leaves just T.
						String nl = System.getProperty("line.separator"); //$NON-NLS-1$
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + nl + nl + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						// Builds five lines from formatted string resources: online or offline
						// status (any non-zero online value counts as online), current and unique
						// listeners, peak, maximum and bitrate.
						trackInfoShoutcast =
							(info.online != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) + nl +
							getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + nl +
							getString(R.string.metadata_peak_listeners,
								info.peakListeners) + nl +
							getString(R.string.metadata_max_listeners,
								info.maxListeners) + nl +
							getString(R.string.metadata_bitrate,
								info.bitrate);
					}
					// Stream info has no artist, album or year, so those sections are hidden. The
					// scroll offset is reset so the new dialog opens at the top.
					trackInfoArtist = ""; //$NON-NLS-1$
					trackInfoAlbum = ""; //$NON-NLS-1$
					trackInfoYear = ""; //$NON-NLS-1$
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// Checked after the result, so a stream whose error handler just stored its
					// URL in lastBadTrackInfoHtml is logged as invalid, and a successful one as
					// valid.
					if (isNewTrackInfo(item.url))
						Analytics.trackEvent("Radio", "Show Track Info", "Valid 7.html"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					else
						Analytics.trackEvent("Radio", "Show Track Info", "Invalid 7.html"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			});
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Acts only for an expandable playlist. The manager's status decides the step: EXPANDED leads
	 * to a new expand and SAVED to a reload with a one-day limit. Any other status changes
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			// Playlist is expandable
			// REFRESH AD IF NEEDED
			AdManager.resume();
			PlaylistStatus status = Radio184980_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				final long oneDayMillis = 1000 * 60 * 60 * 24;
				loadPlaylist(oneDayMillis);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the scroll position and playback state on each pause, so refreshPlaylistView can
	 * restore the position later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Save list index and playbackState
		savePlaylistState();

		retainedForConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes everything onCreate restores, under the same keys. A key renamed on only one side
	 * would silently lose that value on recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem); //$NON-NLS-1$
		outState.putString("LastBad7Html", lastBadTrackInfoHtml); //$NON-NLS-1$

		// Keep track of whether track info is showing so the info can be recreated
		// in onCreate
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo); //$NON-NLS-1$

		// The offset is read from the live view only while the dialog is showing. Otherwise
		// nothing is stored and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY); //$NON-NLS-1$
			}
		}

		// Store these so they can be restored in onCreate
		outState.putString("TrackInfoTitle", trackInfoTitle); //$NON-NLS-1$
		outState.putString("TrackInfoAlbum", trackInfoAlbum); //$NON-NLS-1$
		outState.putString("TrackInfoArtist", trackInfoArtist); //$NON-NLS-1$
		outState.putString("TrackInfoYear", trackInfoYear); //$NON-NLS-1$
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast); //$NON-NLS-1$
		outState.putString("TrackInfoDescription", trackInfoDescription); //$NON-NLS-1$

		// Store flag for starting the progress icon once the ActionBar is ready
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending); //$NON-NLS-1$

		// Store flags about ActionBar icons
		outState.putBoolean("NeedRefreshAction", needRefreshAction); //$NON-NLS-1$
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable); //$NON-NLS-1$

		// Store track title, loading message, etc.
		outState.putString("StatusText", statusText); //$NON-NLS-1$
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Reads the play mode, then starts and binds AudioService if it is neither bound nor binding.
	 * Each receiver is registered only when its field is null, so a repeated onStart does not
	 * register twice. updatePlaybackUi then refreshes the controls with whatever service reference
	 * is held.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// LISTEN FOR CHANGES FROM AUDIOSERVICE
		if (!audioServiceBound && !audioServiceBinding)
		{
			// Not bound yet, so start the AudioService and bind to it
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev628627.app651385.audio.action.START", //$NON-NLS-1$
					null, this, AudioService.class);
			// The same player type value 3 is given to the service in each place this activity
			// hands it the playlist.
			intent.putExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 3); //$NON-NLS-1$
			// BIND_AUTO_CREATE creates the service if needed. The instance arrives asynchronously
			// through playbackConnection, so audioService stays null until onServiceConnected.
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app651385.broadcast.STATE_CHANGED"); //$NON-NLS-1$
			intentFilter.addAction("com.mivorio.dev628627.app651385.broadcast.NOW_PLAYING_TEXT_CHANGED"); //$NON-NLS-1$
			intentFilter.addAction("com.mivorio.dev628627.app651385.broadcast.POSITION_CHANGED"); //$NON-NLS-1$
			intentFilter.addAction("com.mivorio.dev628627.app651385.broadcast.TRACK_CHANGED"); //$NON-NLS-1$
			intentFilter.addAction("com.mivorio.dev628627.app651385.broadcast.ERROR"); //$NON-NLS-1$
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		// LISTEN FOR MESSAGES FROM SETRINGTONESERVICE
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_SET"); //$NON-NLS-1$
			intentFilter.addAction("com.mivorio.dev628627.app651385.SetRingtoneService.ERROR"); //$NON-NLS-1$
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter);
		}

		// LISTEN FOR MESSAGES FROM PLAYLISTMANAGER
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
			intentFilter.addAction("com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
			intentFilter.addAction("com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
			intentFilter.addAction("com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
			intentFilter.addAction("com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentFilter);
		}

		updatePlaybackUi();
	}

	/**
	 * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache task, unbinds, unregisters the three receivers and stops the
	 * timers. The cached title view and seek bar are dropped so they are looked up again later.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable &&
			!Radio184980_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (audioServiceBound || audioServiceBinding)
		{
			unbindService(playbackConnection);
			audioServiceBound = audioServiceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (blinkTask != null)
			blinkTask.stop();
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
			// Cancels the one-second position updater posted on this view, and makes the time
			// visible in case the blink left it hidden.
			currentTimeView.removeCallbacks(positionUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	// INTERNAL METHODS
	private void expandPlaylist()
	{
		// Hands the manager a playlist built with this screen's folder and modes but no track
		// arrays, through its static setter, and passes the resource ids, file name and
		// save-after-expanding flag in the intent. The spinner stays until PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status arrives.
		Intent intent = new Intent("com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.action.EXPAND", //$NON-NLS-1$
			null, getApplicationContext(), Radio184980_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio184980/radio_playlist_651385_628627_184980"; //$NON-NLS-1$
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = getClass().getName();
		Radio184980_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID", R.array.Radio184980_track_files); //$NON-NLS-1$
		intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio184980_track_titles); //$NON-NLS-1$
		intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio184980_track_descriptions); //$NON-NLS-1$
		intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio184980_track_types); //$NON-NLS-1$
		intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", "Radio184980_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
		intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); //$NON-NLS-1$
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Asks the manager to read the saved JSON playlist if it is no older than maxAgeMillis. The
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.action.LOAD", //$NON-NLS-1$
			null, this, Radio184980_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", "Radio184980_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
		intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis); //$NON-NLS-1$
		startService(intent);
	}

	/**
	 * Stores the text in statusText even when the view is missing, so saved state and the
	 * stopped-state checks see the latest value.
	 */
	private void setTrackTitle(String text)
	{
		this.statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * The playing flag counts only while the service is playing this activity's list. Otherwise
	 * play is shown and pause hidden, even if the service is busy with another list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlaybackActive();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Applies the mode to both the local and the service playlist, and stores its name under
	 * PLAYLIST_MODE, where getPlaylistMode reads it back. commit writes synchronously before
	 * returning.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", Context.MODE_PRIVATE); //$NON-NLS-1$
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name()); //$NON-NLS-1$
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets the mode on the service and the local list and stores it under REPEAT_MODE. The
	 * playlist-loading paths in this class set repeat to OFF whenever a list arrives.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", Context.MODE_PRIVATE); //$NON-NLS-1$
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name()); //$NON-NLS-1$
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Reuses one Toast, so quick successive messages replace the text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the current index, hands the playlist to the service and starts it with the play action
	 * and index. Nothing starts if the adapter has no item at that index or no service is held.
	 * When not bound, it binds again and the UI is refreshed in onServiceConnected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// Get AudioItem at index
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev628627.app651385.extra.TRACK_INDEX", index); //$NON-NLS-1$
			startService(intent);

			// Clearing the cached title view makes updatePlaybackUi look it up again and write the
			// new track title.
			trackTitleView = null;
			if (!audioServiceBound)
			{
				// Bind to the service; the UI is updated once connected
				audioServiceBinding = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * The same listener serves both buttons, so callers switch on the which value to tell OK from
	 * Cancel. Back or an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * True only while the service is connected and playing this activity's list, as judged by
	 * Playlist.isSameAs. Most UI updates and receiver actions depend on it.
	 */
	private boolean isPlaybackActive()
	{
		return audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android M there is no runtime write-settings permission, so it returns true. From M
	 * on it asks Settings.System.canWrite.
	 */
	@SuppressLint("InlinedApi")
    private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on a device
	 * without a phone radio, gives false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Creates the adapter on first use and afterwards swaps the playlist into the existing one. It
	 * then scrolls to the row saved by savePlaylistState.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			// Recreate the adapter
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio184980));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Restore scroll position
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				// 0 when savePlaylistState has never run, which scrolls to the top.
				int listIndex = preferences.getInt("listIndex", 0); //$NON-NLS-1$
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// Automatically play first track if requested
			if (pendingAutoStart && playlist != null && audioService != null)
			{
				boolean isPlayqueueSame = playlist.isSameAs(audioService.getPlaylist());
				// Auto-start plays track 0 only if the service is stopped, or is paused on a
				// different list. The pending flag is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayqueueSame))
					playTrack(0);
				pendingAutoStart = false;
			}
		}
	}

	/**
	 * Puts an indeterminate progress view in place of the refresh icon. hideRefreshProgress
	 * removes it and always clears the pending flag.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)// Immediately act on it if ActionBar is ready
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		}
		else
			// ActionBar is not ready yet; set pending flag
			refreshProgressPending = true;
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)// Immediately act on it if ActionBar is ready
			MenuItemCompat.setActionView(refreshMenuItem, null);
		refreshProgressPending = false;
	}

	/**
	 * Items that leave handled false go on to super. The shuffle cases change the mode and still
	 * pass the item to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.share:
		{
			// Get "listening to" text
			String trackName = ""; //$NON-NLS-1$
			// With an active service, the share text comes from the playing title, skipping the
			// no-track placeholder, followed by the URL when the item shows one. Otherwise it is
			// built from the playlist's current item.
			if (audioService != null && audioService.isActive())
			{
				trackName = audioService.getTrackTitle();
				if (trackName != null && trackName.length() > 0 &&
					!trackName.equals(getString(R.string.no_track)))
				{
					trackName = getString(R.string.listening_to, trackName);
				}
				else
				{
					trackName = ""; //$NON-NLS-1$
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.showsUrl())
				{
					if (trackName.length() > 0)
						trackName += " "; //$NON-NLS-1$
					trackName += currentItem.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				trackName = buildListeningToText(playlist.getCurrentItem());
			}

			// Fall back to the app title if no track text was found
			if (trackName.length() == 0)
				trackName = getString(R.string.listening_to, AppInfo.getAppName(this, audioListIcon));

			// Create intent
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain"); //$NON-NLS-1$
			intent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);

			// Start activity
			startActivity(intent);
			handled = true;
		}
			break;

		case R.id.stop:
			if (audioService != null)
			{
                Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position and state are saved before expanding, so refreshPlaylistView can
			// restore the position when the new list arrives.
			savePlaylistState();
			expandPlaylist();
			Analytics.logEvent("Radio", "Refresh", "Radio184980"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Analytics.trackEvent("Radio", "Refresh", null); //$NON-NLS-1$ //$NON-NLS-2$
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
			break;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	/**
	 * The stored preference wins. Without it, the mode falls back to the local playlist, then the
	 * service, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name matches
	 * no constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", Context.MODE_PRIVATE); //$NON-NLS-1$
		String modeName = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null; //$NON-NLS-1$
		if (modeName != null)
			mode = Playlist.ShuffleMode.valueOf(modeName);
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

	// Saves the list scroll position and the playlist's playback state
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, returned when no row is fully visible (for example with an empty list),
			// is saved as 0 so the restore scrolls to the top.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position); //$NON-NLS-1$
					if (playlist != null)
					{
						// Nothing is saved if layoutManager is null. With no playlist, only the
						// list index is written.
						editor.putString("playerState", playlist.playbackState.name()); //$NON-NLS-1$
						editor.putInt("currentTrack", playlist.getCurrentIndex()); //$NON-NLS-1$
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * -1 means the accent comes from the toolbar theme; any other value is used as is.
	 * themeColorFiltered is worked out from the theme and themeColor, while the controls below are
	 * tinted with themeColor.
	 */
	private void applyToolbarColor(int toolbarColor)
	{
		// Calculate the theme color
		if (toolbarColor == -1)
		{
			// No toolbar color given; use the theme color
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		else
			themeColor = toolbarColor;
		themeColorFiltered = themeColor;
		int styleTheme = ThemeUtils.resolveThemeAttr(Radio184980.this, R.attr.toolbar_theme);
		if (styleTheme != 0)
		{
			themeColorFiltered = ThemeUtils.getAccentColor(
				ThemeUtils.getThemedContext(Radio184980.this, styleTheme), themeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(themeColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(themeColor);
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Runs on each tick of blinkTask while paused. The stop paths elsewhere set the view VISIBLE,
	 * so the time is not left hidden.
	 */
	private void blinkPlayPauseIndicator()
	{
		if (currentTimeView != null)
		{
			if (blinkVisible)
				currentTimeView.setVisibility(View.VISIBLE);
			else
				currentTimeView.setVisibility(View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	}

	/**
	 * Acts only while this activity's list is playing in the service. It sets the title only when
	 * no title view is cached, shows the position or 0:00, and while playing schedules
	 * positionUpdater one second out.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlaybackActive())
		{
			if (audioService.isActive())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getTrackTitle());
				final int position = audioService.getPosition();
				// -1 is treated as no known position and shown as 0:00.
				if (position != -1)
					setCurrentTimeText(TimeFormatter.format(position));
				else
					setCurrentTimeText("0:00"); //$NON-NLS-1$
				if (audioService.isPlaying() && currentTimeView != null)
				{
					// Update track play time
					final long oneSecondMillis = 1000;
					currentTimeView.postDelayed(positionUpdater, oneSecondMillis);
				}
			}
			else
			{
				setCurrentTimeText("0:00"); //$NON-NLS-1$
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist reaches the manager through the static setter, not the intent; the intent only
	 * names the file. The outcome arrives as PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.action.SAVE", //$NON-NLS-1$
			null, this, Radio184980_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", "Radio184980_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
		Radio184980_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	// Carries the service's current track and playback state over to a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureLoaded();
				// If the service already holds a list equal to the current one, only the playback
				// state is copied. Otherwise, if the service list is not the same list as
				// newPlaylist, it returns early and the service keeps its own list.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// Set currentIndex
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when its item matches the playing item.
					// Otherwise the playing item is looked up in the new list, first by item and
					// then by URL. -1 means no match, and the new list's index is then left alone.
					if (currentIndex == -1 ||
					    !AudioItem.isSame(
						servicePlaylist.getItem(currentIndex),
						audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOf(currentItem.url);
						}
						else
							currentIndex = -1;
					}
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}

				// Set playbackState
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist at all, so a newly loaded list is
			// installed in that case too.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Background pass over the playlist that clears stale downloaded flags and aligns cache item
	 * states with playback. parent must be set before execute. onPostExecute redraws the rows only
	 * if something changed.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Object>
	{
		Radio184980 parent;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean foundAny = false;
			if (parent.playlist != null && parent.audioCacheService != null)
			{
				// The cache preferences are read once per run, so every item is judged with the
				// same settings.
				boolean keepCache = CachePreferences.isKeepCache();
				boolean preload = CachePreferences.isAutoDownload();
				if (parent.audioService != null)
				{
					boolean playbackActive = parent.playlist.isSameAs(parent.audioService.getPlaylist());
					// When this list is not the service's list, currentItem is AudioItem.empty()
					// instead of the service's item, and no item is treated as the current one.
					AudioItem currentItem = playbackActive ? parent.audioService.getCurrentItem() : AudioItem.empty();
					int size = parent.playlist.size();
					for (int i = 0; i < size; i++)
					{
						// Checked once per item, so cancel(true) from onStop ends the loop early.
						if (isCancelled())
							break;
						AudioItem item = parent.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if (parent.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = parent.audioCacheService.getItem(uri);
								// A downloaded entry counts as useless unless keepCache is on and
								// its file still exists. With keepCache off, the mark is cleared
								// even when the file is present.
								boolean useless = cacheItem.downloaded;
								if (useless && keepCache)
								{
									if (parent != null &&
										parent.audioCacheService != null &&
										uri != null && uri.length() > 0)
									{
										// Check if file exists
										String path = parent.audioCacheService.getFilePath(uri);
										// An entry whose file is still on disk keeps its
										// downloaded mark while keepCache is on.
										File file = new File(path);
										if (file.exists())
										{
											// File exists; not useless
											useless = false;
										}
									}
								}
								if (useless)
								{
									parent.audioCacheService.setDownloaded(uri, false);
									foundAny = true;
								}
								// With preload on, a queued item that is downloadable and not live
								// is started in the background. An entry left PLAYING or STREAMING
								// is set to STOPPED unless it is the current item of the active
								// list.
								CacheItem.CacheState state = cacheItem.state;
								if (preload && state == CacheItem.CacheState.QUEUED)
								{
									// Preloading is enabled and the item is still queued;
									// download it now if it can be downloaded.
									if (item.isDownloadable() && !item.stream.isLive())
									{
                                        parent.audioCacheService.download(item.url, false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING)
								{
									// Item is playing or streaming
									if (!playbackActive || !isCurrentItem)
									{
										// This item is no longer playing/streaming; stop it
										parent.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										foundAny = true;
									}
								}
							}
							// The current item's state is then set from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused. Any other service state
							// leaves the entry as it is.
							if (playbackActive && isCurrentItem)
							{
								// Current item; synchronize playing/streaming/paused status
								if (parent.audioService.isPlaying())
								{
									if (parent.audioService.isStreaming())
									{
										parent.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										foundAny = true;
									}
									else
									{
										parent.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										foundAny = true;
									}
								}
								else if (parent.audioService.isPaused())
								{
									parent.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									foundAny = true;
								}
							}
						}
					}
				}
				else /* parent.audioService == null */
				{
					// Without a service, only the downloaded marks are checked; playback states
					// are left untouched.
					int size = parent.playlist.size();
					for (int i = 0; i < size; i++)
					{
						if (isCancelled())
							break;
						AudioItem item = parent.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							if (parent.audioCacheService.contains(uri))
							{
								// Cache contains item
								CacheItem cacheItem = parent.audioCacheService.getItem(uri);
								boolean useless = cacheItem.downloaded;
								if (useless && keepCache)
								{
									if (parent != null &&
										parent.audioCacheService != null &&
										uri != null && uri.length() > 0)
									{
										// Check if file exists
										String path = parent.audioCacheService.getFilePath(uri);
										File file = new File(path);
										if (file.exists())
										{
											// File exists; not useless
											useless = false;
										}
									}
								}
								if (useless)
								{
									parent.audioCacheService.setDownloaded(uri, false);
									foundAny = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(foundAny);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Consume result
			boolean foundAny = (Boolean) result;
			// A cancelled run does not touch the adapter, and a run that changed nothing skips the
			// redraw.
			if (!isCancelled() && foundAny && parent.recyclerView != null)
			{
				RecyclerView.Adapter adapter = parent.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
	// END of INTERNAL CLASSES

	// LISTENER METHODS
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int bodyTextColor)
	{
		// -1 means no swatch, so the controls' background is left as it is. The body text color is
		// always passed on, and -1 there makes applyToolbarColor use the theme accent.
		if (swatchRgb != -1)
		{
			this.toolbarColor = swatchRgb;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.toolbarColor);
		}
		applyToolbarColor(bodyTextColor);
	}

	private String buildListeningToText(AudioItem item)
	{
		// Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", and a
		// file track then gets a space and its URI. With no title the URI alone is used. A
		// non-empty name passes through listening_to; with no name the result is empty.
		String trackName = ""; //$NON-NLS-1$
		if (item != null)
		{
			trackName = item.title;
			if (trackName != null && trackName.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean anyArtist = artist != null && artist.length() > 0;
				boolean anyAlbum = album != null && album.length() > 0;
				boolean anyYear = year != null && year.length() > 0;
				// Commas appear only between parts that are present. For example, album "B" with
				// no artist or year gives "Song (B)", and only a year gives "Song (1999)".
				if (anyArtist || anyAlbum || anyYear)
				{
					trackName += " ("; //$NON-NLS-1$
					if (anyArtist)
					{
						trackName += artist;
						if (anyAlbum)
							trackName += ", " + album; //$NON-NLS-1$
						if (anyYear)
							trackName += ", " + year; //$NON-NLS-1$
					}
					else if (anyAlbum)
					{
						trackName += album;
						if (anyYear)
							trackName += ", " + year; //$NON-NLS-1$
					}
					else if (anyYear)
					{
						trackName += year;
					}
					trackName += ")"; //$NON-NLS-1$
				}
				if (item.showsUrl())
				{
					if (trackName.length() > 0)
						trackName += " "; //$NON-NLS-1$
					trackName += item.url;
				}
			}
			else if (item.url != null && item.url.length() > 0)
			{
				trackName = item.url;
			}
			else
			{
				trackName = ""; //$NON-NLS-1$
			}
		}
		return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : ""; //$NON-NLS-1$
	}

	/**
	 * Only REQ_CODE_WRITE_SETTINGS is handled. The result code is ignored and canWriteSettings is
	 * checked directly. If writing is allowed, the storage check runs with the saved pair;
	 * otherwise the pair is cleared. super is called in every case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQ_CODE_WRITE_SETTINGS:
		{
			if (canWriteSettings())
			{
				// User gave permission to write; check for storage permission
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					checkStoragePermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		// The item id carries the track index and the group id the action, matching the menu.add
		// calls in onCreateTrackContextMenu. Index 0 is valid; only -1 goes to super.
		int index = item.getItemId();
		if (index != -1)
			handled = true;
		else
			return super.onContextItemSelected(item);
		switch (item.getGroupId())
		{
		case CONTEXT_MENU_GROUP_RINGTONE:
			if (ringtoneEnabled)
			{
				// Write-settings comes first. The storage check and the ringtone write run only
				// once canWriteSettings is true, either now or after the settings screen returns.
				if (canWriteSettings())
					checkStoragePermissionAndSetRingtone(REQ_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, index);
				else
					checkWriteSettingsPermissionAndSetRingtone(REQ_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, index);
			}
			break;

		case CONTEXT_MENU_GROUP_NOTIFICATION:
			if (notificationEnabled)
			{
				if (canWriteSettings())
					checkStoragePermissionAndSetRingtone(REQ_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, index);
				else
					checkWriteSettingsPermissionAndSetRingtone(REQ_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, index);
			}
			break;
			
		case CONTEXT_MENU_GROUP_ALARM:
			if (alarmEnabled)
			{
				if (canWriteSettings())
					checkStoragePermissionAndSetRingtone(REQ_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, index);
				else
					checkWriteSettingsPermissionAndSetRingtone(REQ_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, index);
			}
			break;

		case CONTEXT_MENU_GROUP_SHARE:
			if (shareEnabled)
			{
				String trackName = null;
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						trackName = buildListeningToText(audioItem);
						if (trackName.length() == 0)
							trackName = getString(R.string.listening_to, AppInfo.getAppName(this, audioListIcon));

						// Create and start share intent
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain"); //$NON-NLS-1$
						intent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
					startActivity(intent);
			}
			break;

		case CONTEXT_MENU_GROUP_PLAY:
			playTrack(index);
			Analytics.logEvent("Radio", "Play", "Radio184980"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			break;

		case CONTEXT_MENU_GROUP_RESUME:
			playTrack(index);
			Analytics.logEvent("Radio", "Play", "Radio184980"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			break;

		case CONTEXT_MENU_GROUP_PAUSE:
			// Pause and stop act only on the row that is current in the list the service is
			// playing. Any other row is ignored without a message.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(),
						null, Radio184980.this, audioService.getClass());
				startService(intent);
			}
			break;

		case CONTEXT_MENU_GROUP_STOP:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(),
						null, Radio184980.this, audioService.getClass());
				startService(intent);
			}
			break;

		case CONTEXT_MENU_GROUP_RESTART:
		{
			boolean updated = false;
			if (audioService != null && playlist != null)
			{
				// Restart on the playing row resets the service and zeroes the cached progress. On
				// any other row, only the cached progress is zeroed, and only while the cache
				// service is connected.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					updated = true;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.reset();
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(index), 0);
				}
				else
				{
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(index), 0);
						updated = true;
					}
				}
				if (updated)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
			break;

		case CONTEXT_MENU_GROUP_DOWNLOAD:
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				// Download and cache differ only in the flag passed: true here, false for cache.
				// Without a connected cache service, that flag becomes the AUTOPLAY extra of a
				// start intent.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive())
				{
					if (audioCacheService != null)
						audioCacheService.download(audioItem.url, false, true);
					else
					{
						Intent intent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD", //$NON-NLS-1$
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", audioItem.url); //$NON-NLS-1$
						intent.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", true); //$NON-NLS-1$
						startService(intent);
					}
					Analytics.logEvent("Radio", "Play", "Radio184980"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
		}
			break;

		case CONTEXT_MENU_GROUP_CACHE:
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive())
				{
					if (audioCacheService != null)
						audioCacheService.download(audioItem.url, false, false);
					else
					{
						Intent intent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD", //$NON-NLS-1$
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", audioItem.url); //$NON-NLS-1$
						intent.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", false); //$NON-NLS-1$
						startService(intent);
					}
				}
			}
		}
			break;

		case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
		{
			if (playlist != null && audioCacheService != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					audioCacheService.cancelDownload(audioItem.url);
				}
			}
		}
			break;

		case CONTEXT_MENU_GROUP_DELETE_CACHE:
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					if (audioCacheService != null)
						audioCacheService.deleteCachedFile(audioItem.url);
					else
					{
						Intent intent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DELETE", //$NON-NLS-1$
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", audioItem.url); //$NON-NLS-1$
						startService(intent);
					}
				}
			}
		}
			break;

		case CONTEXT_MENU_GROUP_TRACK_INFO:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					audioItem.stream.isLive();
					// Fetch the track info in onPrepareDialog
					trackInfoItem = audioItem;
					// trackInfoItem has to be set before this call, because onPrepareDialog reads
					// it to start the fetch, and a null item just closes the dialog again.
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Dispatches the control buttons. Play hands this playlist to the service and plays its
	 * current index, or 0 when there is no playlist. Prev and next go to the service only while
	 * this list is playing; otherwise they move the local index and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev628627.app651385.extra.TRACK_INDEX", playlist != null ? //$NON-NLS-1$
						playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 3); //$NON-NLS-1$
					startService(intent);
					Analytics.logEvent("Radio", "Play", "Radio184980"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				break;

			case R.id.pause:
				if (audioService != null)
				{
                    Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
                    Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				if (isPlaybackActive())
				{
                    Intent intent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(intent);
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
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isPlaybackActive())
				{
                    Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle:
			{
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, and shows a
				// toast naming the new state.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
				break;

			case R.id.indicator_repeat:
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A null mode, or no playlist,
				// counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                        default:
						break;
				}
			}
				break;
			}
		}
	}

	/**
	 * Negative indices are ignored; any other index goes to playTrack, which checks it against the
	 * adapter.
	 */
	@Override
	public void onTrackClick(int index)
	{
		if (index >= 0)
		{
			playTrack(index);
			Analytics.logEvent("Radio", "Play", "Radio184980"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// Entries use the track index as item id, and nothing is added for an invalid index. The
		// ringtone entry also needs hasTelephony to be true.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				// A null item at a valid index gets a generic header and no track-info entry, but
				// the other enabled entries are still added.
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}
	// END of LISTENER METHODS

	// CLASSES
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Broadcasts are ignored unless this activity's list is the one being played, so
			// another screen's playback does not change these controls.
			if (isPlaybackActive())
			{
				if ("com.mivorio.dev628627.app651385.broadcast.STATE_CHANGED".equals(action)) //$NON-NLS-1$
				{
					String stateName = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.STATE"); //$NON-NLS-1$
					intent.getIntExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
					// valueOf throws if the STATE extra is null or names no PlaybackState.
					switch (AudioService.PlaybackState.valueOf(stateName))
					{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null)
						{
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00"); //$NON-NLS-1$
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null)
						{
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused starts the blink on the time view; Preparing, Playing and Stopped
					// stop it and make the view visible again.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null)
							blinkTask.start();
						break;

					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00"); //$NON-NLS-1$
						updatePlayPauseButtons(false);
						if (blinkTask != null && currentTimeView != null)
						{
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Stopped clears the title unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle(""); //$NON-NLS-1$
						break;

					default:
						break;
					}
					// The rows are redrawn after each state broadcast, so they follow the new
					// playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev628627.app651385.broadcast.POSITION_CHANGED".equals(action)) //$NON-NLS-1$
				{
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app651385.extra.SEEK_POSITION", 0); //$NON-NLS-1$
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app651385.extra.SEEK_POSITION", 0); //$NON-NLS-1$
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev628627.app651385.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) //$NON-NLS-1$
				{
					String text = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.NOW_PLAYING_TEXT"); //$NON-NLS-1$
					// Empty text becomes the no-track string. While stopped, non-empty text is
					// blanked unless the status already shows the no-track string.
					if (TextUtils.isEmpty(text))
						text = getString(R.string.no_track);
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = ""; //$NON-NLS-1$
					setTrackTitle(text);
				}
				else if ("com.mivorio.dev628627.app651385.broadcast.TRACK_CHANGED".equals(action)) //$NON-NLS-1$
				{
				}
				else if ("com.mivorio.dev628627.app651385.broadcast.ERROR".equals(action)) //$NON-NLS-1$
				{
					String text = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.ERROR_MESSAGE"); //$NON-NLS-1$
					if (text != null)
						setTrackTitle(text);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_SET".equals(action)) //$NON-NLS-1$
			{
			}
			else if ("com.mivorio.dev628627.app651385.SetRingtoneService.ERROR".equals(action)) //$NON-NLS-1$
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) //$NON-NLS-1$
			{
				// Computed before playlist is replaced, so it compares the service's list with the
				// old local list.
				boolean applyPlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// A loaded list always starts with repeat OFF and the stored shuffle mode,
				// whatever it held when saved.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio184980_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The loaded list is saved straight back through the manager.
					savePlaylist();
					if (applyPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaybackActive() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTask != null)
							blinkTask.start();
					}
				}
			}
			else if ("com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) //$NON-NLS-1$
			{
				// No usable saved list, for example one older than the age limit, so the list is
				// rebuilt by expanding.
				expandPlaylist();
			}
			else if ("com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) //$NON-NLS-1$
			{
				boolean applyPlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio184980_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (applyPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when the manager returns no playlist.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) //$NON-NLS-1$
			{
			}
			else if ("com.mivorio.dev628627.app651385.Radio184980.PlaylistManager.broadcast.ERROR".equals(action)) //$NON-NLS-1$
			{
				String statusName = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS"); //$NON-NLS-1$
				if (statusName != null)
				{
					// valueOf throws IllegalArgumentException for a status name that matches no
					// constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					// Only an expand error needs UI work: the spinner that expandPlaylist showed
					// is hidden.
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	// END of CLASSES

    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Posts itself again every second while playing, on the seek bar when one is cached
            // and otherwise on the time view, so it stops once playback stops. -1 is shown as
            // 0:00.
            if (audioService != null)
            {
                if (seekBar != null)
                {
					int elapsedTime = audioService.getPosition();
                    if (elapsedTime != -1)
                    {
                        seekBar.setProgress(elapsedTime);
                        setCurrentTimeText(TimeFormatter.format(elapsedTime));
                    }
                    else
                    {
                        seekBar.setProgress(elapsedTime);
                        setCurrentTimeText("0:00"); //$NON-NLS-1$
                    }
                    if (audioService.isPlaying())
                    {
						final long oneSecondMillis = 1000;
						seekBar.postDelayed(this, oneSecondMillis);
                    }
                }
                else
                {
					int elapsedTime = audioService.getPosition();
                    if (elapsedTime != -1)
                        setCurrentTimeText(TimeFormatter.format(elapsedTime));
                    else
                        setCurrentTimeText("0:00"); //$NON-NLS-1$
                    if (audioService.isPlaying())
                    {
						final long oneSecondMillis = 1000;
						currentTimeView.postDelayed(this, oneSecondMillis);
                    }
                }
            }
        }
    };

	/**
	 * Called asynchronously after bindService. It stores the service, refreshes the controls, and
	 * starts the blink if this list is paused.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service instance comes from ServiceBinder.serviceReference. The null checks below cover
			// a null result.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;

			// Update play and pause buttons to correct state
			updatePlaybackUi();

			// Start flashing if paused
			if (audioService != null && isPlaybackActive())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTask != null)
						blinkTask.start();
				}
			}

			// Share this activity's playlist with the audio service
			if (playlist != null && audioService != null)
			{
				// An empty service gets this list. A service already on the same list gives its
				// instance to the activity and the adapter, so both refer to one Playlist object.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				// Play the first track if automatic start is pending
				if (pendingAutoStart)
				{
					playTrack(0);
					pendingAutoStart = false;
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its last reference.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioServiceBound = false;
		}
	};

	/**
	 * On connect it takes the cache service instance and switches it to this screen's cache file.
	 * Disconnecting clears the bound flag and the pending holder.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("Radio184980_cache.dat"); //$NON-NLS-1$
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			pendingCacheHolder = null;
		}
	};

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Sets the audio_main layout as this activity's content.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
}
