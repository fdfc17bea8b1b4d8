/*
 * Shows this screen's radio stations in a RecyclerView and drives playback by binding to
 * AudioService and sending it play, pause, stop, previous and next intents. The list comes from
 * one of two sources. It is built directly from resource arrays, or it is obtained through
 * Radio184983_PlaylistManager, which loads a saved JSON file or expands the arrays and answers
 * with broadcasts, handing the result over through its static current-playlist slot. The playlist
 * field, the audioService reference and the serviceConnected/serviceBinding flags are shared by
 * the service connection, the three broadcast receivers, the click handlers and the lifecycle
 * methods. onStart binds and registers the receivers, and onStop saves, unbinds and unregisters
 * them again. Ringtone-type menu actions pass through the write-settings step and then the
 * storage-permission step before SetRingtoneService is started, and track info passes through
 * progress dialog 3 before info dialog 2.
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
 * Lists the radio streams of this playlist and controls their playback
 */
public class Radio184983 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean firstLaunch = true;

    /**
     * Shared by every instance of this screen. isParentReachable asks it about this activity with
     * the platform string "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet read. onCreate fills it from AppInfo.getThemeId, and both share paths pass
     * it to AppInfo.getAppName when they need a fallback text.
     */
    int storedThemeColor = -1;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedInstance;

    /**
     * Holds the context-menu group id (1 ringtone, 2 notification, 3 alarm) that is waiting for a
     * permission, and is also used as the permission request code. -1 means nothing is pending.
     */
    private int pendingStorageRequestCode = -1;
    /**
     * List position of the track that is waiting for permission. It is always set and cleared
     * together with pendingStorageRequestCode, and onActivityResult resumes only when both differ
     * from -1.
     */
    private int pendingSettingsRequestCode = -1;

    /**
     * Assigned in onCreate. Several methods call getAdapter on it without a null check, so they
     * must run only after onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart registers
     * a receiver only when its field is null, and onStop unregisters it and nulls the field, so a
     * receiver is never registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrackAt binds again
     * when it is false.
     */
    private boolean serviceConnected = false;
    /**
     * Set when bindService is called and cleared only in onStop. Together with serviceConnected it
     * stops onStart from binding a second time while a bind is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Replaced in onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused by showToast, so repeated messages update the same toast instead of
     * creating new ones.
     */
    private Toast toast = null;

    /**
     * Extra key under which loadPlaylistCached passes the maximum age, in milliseconds, of the
     * saved playlist file.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The seek bar and both text views are looked up lazily with findViewById and cached. onStop
     * nulls seekBar and trackTitleView, so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The running track-info lookup. It is cancelled by cancelling progress dialog 3 and by
     * onDestroy, and it is cleared when showTrackInfo receives a result.
     */
    Cancellable loadTask;
    /**
     * The item whose info is being fetched. onSaveInstanceState stores it as "GettingTrackInfo",
     * so a recreated screen sees it in onCreate and loads the playlist with a zero age limit.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Last swatch colour passed to onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarSwatchColor;
    /**
     * Derived in setToolbarColors from the toolbar theme and themeColor.
     */
    private int toolbarColor = 0xdfffffff;

    /**
     * The track-info fields are filled by setTrackInfoText and read by onPrepareDialog for dialog
     * 2. They are saved and restored through the instance bundle, so an open info dialog keeps its
     * content across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The last text passed to setTrackTitle, even when the view was not found yet. It is saved in
     * the bundle, and the stop and now-playing branches compare it with the no_track string.
     */
    private String statusText;
    /**
     * Url of the last live item whose remote lookup failed. isNewBad7Html compares against it, so
     * that url is shown with empty station data instead of being requested again. volatile makes a
     * write from one thread visible to others.
     */
    volatile String lastBadHtml;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created when the activity object is constructed, so its posts run on the thread that built
     * the activity. Dialog swaps triggered by lookup callbacks are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Cancelled and nulled in onStop.
     */
    private Radio184983.CacheSyncTask cacheSyncTask;

    /**
     * Result of Playlist.isExpandable on this screen's resource arrays, also restored from the
     * bundle. When true, onCreate loads through the playlist manager, onRestart reloads, and
     * onStop saves the playlist file.
     */
    private boolean playlistExpandable;

    /**
     * Set when cacheServiceConnection connects. CacheSyncTask and the cache menu actions call it
     * directly when it is non-null, and otherwise fall back to intents.
     */
    private AudioCacheService audioCacheService;
    private CacheDownloadHelper cacheItemHolder;
    private boolean cacheServiceBound;

    /**
     * Root view of info dialog 2, kept by onCreateDialog so onPrepareDialog and
     * onSaveInstanceState can reach its children.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved from the live view while the dialog
     * shows and applied by a posted scrollTo once the description is set.
     */
    int trackInfoScrollY;

    /**
     * The list currently shown. When the service already holds a matching playlist, this field is
     * replaced by the service's own instance, so both share one current index and playback state.
     */
    private Playlist playlist;

    /**
     * These flags decide which context-menu entries onCreateTrackContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Null until onServiceConnected and again after onDestroy. onStop unbinds the service but
     * leaves the reference in place.
     */
    private AudioService audioService;
    /**
     * Set when the refresh spinner is asked for before the refresh menu item exists.
     * onCreateOptionsMenu shows the spinner once the item is found. The flag is saved in the
     * bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Colour applied to the playback icons and texts. setToolbarColors keeps this initial value
     * when the toolbar theme attribute cannot be resolved.
     */
    private int themeColor = 0xdfffffff;

    /**
     * While true, the next service connection or track-list refresh starts playback at track 0.
     * Each of those paths resets it.
     */
    private boolean refreshPending;
    private boolean showShareAction = false;
    /**
     * Toggled by each run of statusBlinker, so the time view alternates between visible and
     * invisible.
     */
    private boolean statusBlinkOn = false;
    /**
     * Connects the activity with AudioService and makes the service and this screen agree on one
     * playlist object.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder must be a ServiceBinder. The service instance is taken from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceConnected = true;

            // Brings the title, time and buttons in line with whatever the service is doing before
            // the playlist is compared.
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startStatusBlinker();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives ours without autoplay, so
                // the playback buttons have a list to act on but nothing starts.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // The service already plays this playlist, so its instance replaces ours and
                    // the adapter is switched to it. Index changes made by the service then show
                    // in the rows.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // This is a deferred start requested before the service was reachable.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            serviceConnected = false;
        }
    };

    /**
     * When it connects, the bound cache service is pointed at this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchCache("Radio184983_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // The download helper is dropped together with the connection.
            cacheItemHolder = null;
        }
    };

    /**
     * Second permission step for setting a track as ringtone, notification or alarm sound. It
     * records the pending request and then checks WRITE_EXTERNAL_STORAGE. When the permission is
     * missing, it shows the rationale dialog or requests the permission directly, using
     * ringtoneType as the request code so that onRequestPermissionsResult can map 1, 2 or 3 back
     * to a sound type. When the permission is held, it applies the choice at once. Example: type 2
     * at position 4 with permission granted calls setAsRingtoneType(4, TYPE_NOTIFICATION).
     */
    private void requestWritePermissionForRingtone(int ringtoneType, int index) {
        pendingStorageRequestCode = ringtoneType;
        pendingSettingsRequestCode = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when the button
                                        // is clicked, so it is the value recorded when this
                                        // request started.
                                        ActivityCompat.requestPermissions(Radio184983.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingStorageRequestCode);
                                        break;
                                    // showPermissionDialog wires this listener to both buttons, so
                                    // Cancel and any other button id end here and drop the pending
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingStorageRequestCode = -1;
                                        pendingSettingsRequestCode = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with back or an outside tap also drops the
                            // request.
                            public void onCancel(DialogInterface dialog) {
                                pendingStorageRequestCode = -1;
                                pendingSettingsRequestCode = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Any type other than 1, 2 or 3 applies nothing, but the pending state is still
            // cleared below.
            switch (ringtoneType) {
                case 1:
                    setAsRingtoneType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingStorageRequestCode = -1;
            pendingSettingsRequestCode = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file, passing the accepted
     * age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast at PlaylistManagerReceiver, and the second case falls back to expandPlaylist.
     */
    private void loadPlaylistCached(final long age) {
        Intent intent = new Intent("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.action.LOAD", null, this, Radio184983_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", "Radio184983_playlist.json");
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, age);
        startService(intent);
    }

    /**
     * Completion point of every track-info lookup. The task and pending item are cleared first, so
     * a bundle saved after this point no longer restarts the fetch. The dialog swap, which removes
     * progress dialog 3, fills the fields and shows info dialog 2, is posted to the handler so it
     * runs on the handler's thread whatever thread called.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        loadTask = null;

        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    setTrackInfoText(item, info);
                    // New content always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label is "Valid 7.html" whenever item.url is non-null and differs from
                    // lastBadHtml.
                    if (isNewBad7Html(item.url)) {
                        Analytics.trackEvent("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Fills the fields read by onPrepareDialog for dialog 2. info is compared by reference, so
     * only the exact instance from ShoutcastInfo.empty() counts as no station data. Artist,
     * album and year are always emptied here, so their rows stay hidden.
     */
    private void setTrackInfoText(final AudioItem item, final ShoutcastInfo info) {
        // Platform line separator used to stack the title, song and station lines.
        String newLine = System.getProperty("line.separator");

        if (info != null && info != ShoutcastInfo.empty()) {
            String name = info.getSongTitle();
            // getSongTitle() must return a non-null string here.
            if (name.length() > 0) {
                // Example: item title "Jazz" with song title "Blue" gives "Jazz", an empty line,
                // then "Blue".
                trackInfoTitle = item.title + newLine + newLine + name;
            } else {
                trackInfoTitle = item.title;
            }

            // Listener counts, peak, maximum and bitrate are formatted through string resources,
            // one resource per line.
            String current = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String max = getString(R.string.metadata_max_listeners, info.maxListeners);

            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

            String status;
            // online is an int flag, and any nonzero value counts as online.
            if (info.online != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }

            // Five lines in a fixed order: status, current listeners, peak, maximum, bitrate.
            trackInfoShoutcast = status + newLine + current + newLine + peak + newLine + max + newLine + bitrate;
        } else {
           trackInfoTitle = item.title;
           trackInfoShoutcast = "";
        }

        trackInfoArtist = "";

        trackInfoAlbum = "";

        trackInfoYear = "";

        // The description always comes from the item, so it shows even when no station data was
        // found.
        trackInfoDescription = item.description;
    }

    /*
     * A broadcast receiver for changes in the play state, current track name and playback position
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing this screen's playlist, so playback
         * started from another list does not change this screen.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev628627.app651385.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a PlaybackState constant, because
                    // Enum.valueOf throws on null or an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A new track is starting: the title is taken from the service, pause is
                        // shown, blinking stops and the progress goes back to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopStatusBlinker();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopStatusBlinker();
                            break;
                        // Pause shows the play button and makes the time view blink until playback
                        // resumes or stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startStatusBlinker();
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopStatusBlinker();
                            // A stopped player blanks the title, except when the title already
                            // reads the no_track placeholder, which is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn on every state change so each row's playing marker follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev628627.app651385.broadcast.POSITION_CHANGED".equals(action)) {
                    // seekBar is null after onStop until resetProgress finds it again. The time
                    // text is updated in both branches.
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.mivorio.dev628627.app651385.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        int seekPos = intent.getIntExtra("com.mivorio.dev628627.app651385.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.mivorio.dev628627.app651385.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. While the service is stopped, a
                    // non-empty text blanks the title unless the title currently reads no_track.
                    // Example: stopped, statusText "Song A", incoming "Song B" gives "".
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev628627.app651385.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.ERROR_MESSAGE");

                    // An error broadcast without a message leaves the title unchanged.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Looks up the time view on first use and writes the text only when the view exists.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /*
     * A broadcast receiver for playlist manager broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares the service's list with
                // the old one. A service with no playlist counts as the same, so it also receives
                // the new list below.
                boolean isPlayingSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Every loaded playlist starts with repeat off, and its shuffle mode comes from
                // the stored preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands the playlist over through getCurrentPlaylist. Null means
                // nothing was waiting, and the broadcast then has no effect.
                Playlist pendingPlaylist = Radio184983_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Passes the new list to the service while keeping the service's current track
                    // selected in it.
                    applyIncomingPlaylist(playlist);

                    refreshTrackList();

                    // Writes the adopted playlist back to the JSON file through the manager.
                    savePlaylistFile();

                    if (isPlayingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startStatusBlinker();
                        }
                    }
                }
            } else if ("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the playlist is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED without saving, because expandPlaylist already
                // asked the manager to save after expanding. The spinner is hidden even when no
                // playlist was waiting.
                boolean isPlayingSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist pendingPlaylist = Radio184983_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyIncomingPlaylist(playlist);

                    refreshTrackList();

                    if (isPlayingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                // changes the screen here, by hiding the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev628627.app651385.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, final Intent intent) {
        }
    }

    /**
     * False when the cache service is unbound or url is null or empty. Otherwise it checks
     * for the file on disk.
     */
    private boolean isCachedFile(final String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Runs as an async task to synchronize cached items
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it without a check.
         */
        Radio184983 activity;

        /**
         * Runs on a worker thread and reconciles each playlist item with the cache service. It
         * clears stale downloaded flags, starts queued downloads when auto-download is on, marks
         * entries that still claim PLAYING or STREAMING as STOPPED unless they are the service's
         * current item, and copies the live state onto the current item. It returns true when any
         * entry changed, so onPostExecute knows to redraw.
         */
        protected final Object doInBackground(Object[] args) {
            boolean result;

            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean keepCache = CachePreferences.isKeepCache();
                final boolean autoDownload = CachePreferences.isAutoDownload();

                int size;
                int i;

                if (activity.audioService != null) {
                    boolean isPlayingSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty placeholder stands in for its
                    // current item, so isSameTrack has a non-null item to compare against and
                    // matches nothing here.
                    AudioItem currentItem = isPlayingSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    size = activity.playlist.size();
                    result = false;
                    // The loop checks for cancellation on each item, so a cancel leaves the
                    // changes made so far in place.
                    for (i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded entry keeps its flag only when keepCache is on and
                                // the file is still on disk. Every other downloaded entry is
                                // reset.
                                if (cacheItem.downloaded && !(keepCache && activity.isCachedFile(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    result = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued entries are downloaded only for downloadable, non-live
                                // items. The two false arguments match the manual download action,
                                // while the play action passes true as the third argument.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // Only the service's current item of this same playlist may
                                    // keep a playing or streaming state.
                                    if (!isPlayingSamePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current item's state follows the service: playing and streaming
                            // gives STREAMING, playing otherwise gives PLAYING, and paused gives
                            // PAUSED. A stopped service leaves the entry as it is.
                            if (isPlayingSamePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flags are reconciled, using
                    // the same keep-cache rule as above.
                    size = activity.playlist.size();
                    result = false;
                    for (i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;

                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded && !(keepCache && activity.isCachedFile(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                result = false;
            }

            // The flag is boxed because this raw AsyncTask returns an Object.
            return new Boolean(result);
        }

        /**
         * Runs on the UI thread after doInBackground finishes. Rows are redrawn only when the task
         * was not cancelled, something changed and the list still exists.
         */
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled() {
        }
    }

    /**
     * Maps one of the three RingtoneManager types to its display name for toasts, and throws for
     * any other value.
     */
    private String getRingtoneTypeName(int type) {
        if (type == RingtoneManager.TYPE_RINGTONE) {
            return getString(R.string.ringtone);
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return getString(R.string.notification_sound);
        } else if (type == RingtoneManager.TYPE_ALARM) {
            return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Rebuilds the playlist from this screen's resource arrays through the playlist manager. A
     * playlist with this screen's folder, automatic expansion, the stored shuffle mode and repeat
     * off is placed in the manager's current-playlist slot before startService. The intent asks
     * the manager to save after expanding. The spinner stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio184983_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID", R.array.Radio184983_track_files);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio184983_track_titles);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio184983_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio184983_track_types);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", "Radio184983_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio184983/radio_playlist_651385_628627_184983";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Playlist pendingPlaylist = builder.build();

        Radio184983_PlaylistManager.setCurrentPlaylist(pendingPlaylist);

        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Starts playback of one row. The index is set on the playlist first, and the item is read
     * back through the adapter. Only when both the item and the service exist is the playlist
     * pushed to the service and a play intent sent with the index. Without a connection it also
     * binds, and otherwise it refreshes the UI immediately.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev628627.app651385.extra.TRACK_INDEX", position);
            startService(intent);

            // updatePlaybackUi sets the title only while this view is unresolved, so clearing the
            // reference makes it write the new track's title.
            trackTitleView = null;
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Creates the adapter the first time, with this activity as its click and context-menu
     * listener, and later only swaps the playlist. It then scrolls to the row saved by
     * savePreferences and handles a pending start.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio184983));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                // Defaults to the first row when no position was saved.
                int position = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (refreshPending && playlist != null) {
                if (audioService != null) {
                    boolean isPlayingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Track 0 starts only when the service is stopped, or paused on another
                    // playlist. Without a service the flag stays set, and onServiceConnected
                    // starts playback instead.
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingSamePlaylist)) {
                        playTrackAt(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    /**
     * Reports false only for PHONE_TYPE_NONE. A missing TelephonyManager counts as a device with
     * telephony. Ringtone entries are hidden and refused when this is false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    /**
     * Checks the conditions in order: external storage mounted, a playlist, a valid index, a
     * non-live track, and telephony when the type is a ringtone. Only then does it start
     * SetRingtoneService with the item, the playlist folder and the type. Each failed check shows
     * a long toast. Example: a live stream with TYPE_ALARM shows unable_to_set_live_stream filled
     * with the alarm_sound name.
     */
    private void setAsRingtoneType(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position): null;
                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup, so the text survives in the bundle even while the view
        // does not exist yet.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's playlist, which can
     * be a different object. It then stores the mode under PLAYLIST_MODE, the key getPlaylistMode
     * reads first. commit writes synchronously. An empty or null message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                String modeString = mode.name();
                editor.putString("PLAYLIST_MODE", modeString);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on the playlist, stores it under REPEAT_MODE in the
     * same preferences file, and shows the message when there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences pref = getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                String modeString = mode.name();
                editor.putString("REPEAT_MODE", modeString);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener receives both buttons and tells them apart by the button argument.
     * Back and outside taps go to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds the share text. Title "Song", artist "Ann" and year "1999" give "Song (Ann, 1999)",
     * and a stream then adds " " and its uri. With no title, the uri alone is used, without
     * parentheses. A non-empty result passes through the listening_to format; with nothing to
     * describe, the result is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            // With a title, artist, album and year are added in parentheses in that order, each
            // only when non-empty.
            if (title != null && title.length() > 0) {
                // Add artist/album/year here
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                }
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    title += ")";
                }
                // An item that shows its url gets it appended after a space.
                if (item.showsUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else {
                // With no title, the url stands alone and no parentheses are added.
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    title = item.url;
                } else {
                    title = "";
                }
            }
            text = title;
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Colours the playback controls. A color of -1 takes the accent of the toolbar theme, and any
     * other value is used as given. themeColor tints the play, pause and stop icons and the title
     * and time texts. toolbarColor is derived from the toolbar theme with themeColor as input, and
     * stays equal to themeColor when the theme attribute does not resolve.
     */
    private void setToolbarColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                Context baseColor = ThemeUtils.getThemedContext(this, themeRes);
                themeColor = ThemeUtils.getAccentColor(baseColor);
            }
        } else {
            themeColor = color;
        }

        toolbarColor = themeColor;

        int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            Context baseColor = ThemeUtils.getThemedContext(this, themeRes);
            toolbarColor = ThemeUtils.getAccentColor(baseColor, themeColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        image = (ImageView)findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * First permission step, used when the app may not write system settings. It records the
     * pending request, and the positive button opens the system write-settings screen for this
     * package with request code 50. onActivityResult then moves on to the storage step, and any
     * other button or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingStorageRequestCode = ringtoneType;
        pendingSettingsRequestCode = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev628627.app651385"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingStorageRequestCode = -1;
                                pendingSettingsRequestCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingStorageRequestCode = -1;
                        pendingSettingsRequestCode = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The pause button shows only when fromStart is true and the service plays this playlist, and
     * the play button shows otherwise. Example: a Paused broadcast passes false, so play is
     * visible and pause is gone. The stop button is never changed here.
     */
    private void updatePlayPauseButtons(boolean fromStart) {
        boolean playing = fromStart && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Below Android M there is no runtime check for writing settings, so the step is treated as
     * already allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Shows the progress spinner on the refresh action, or defers it until the action exists
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a later onCreateOptionsMenu does not bring the spinner
     * back.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The stored PLAYLIST_MODE preference wins. Without it, the mode comes from the playlist, then
     * the service, then SEQUENTIAL. A stored value that names no ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", MODE_PRIVATE);
        String modeString = pref != null ? pref.getString("PLAYLIST_MODE", null) : null;
        if (modeString != null) {
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Playback belongs to this screen only when the service's playlist is the same list by
     * isSameAs, not merely a list of equal length.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Does nothing unless the service plays this playlist. While the service is active, it sets
     * the title only when the title view is still unresolved, and shows the position, or 0:00 when
     * the position is -1. A playing service gets the one-second progress updater scheduled on the
     * time view. The buttons always follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int time = audioService.getPosition();
                if (time != -1) {
                    setTimeText(TimeFormatter.format(time));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // setTimeText has just looked up currentTimeView, so the updater is
                        // scheduled only when the view exists.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Screen rotation read from the default display in onCreate, -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Hands the incoming playlist to the audio service, keeping the service's current track selected in it
     */
    private void applyIncomingPlaylist(Playlist incomingPlaylist) {
        // Both shown callers set the playlist field to incomingPlaylist before calling, so the
        // isEqualTo check compares the service's list with the incoming one. A service list that
        // is neither equal nor the same playlist leaves the service untouched. Otherwise the index
        // is kept when it still points at the service's current item, and searched in the incoming
        // list by item and then by url. Example: the service sits at index 3 but is playing an
        // item found at 5 in the incoming list, so index 5 is selected.
        if (audioService != null && incomingPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(incomingPlaylist)) {
                        return;
                    }
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = incomingPlaylist.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                playlistIndex = incomingPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    if (incomingPlaylist.isValidIndex(playlistIndex)) {
                        incomingPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The incoming list takes over the service's playback state, so savePreferences
                // stores the real state.
                incomingPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(incomingPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Runnable that sets the progress on the seek bar based on the audio service's current position
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                // The updater reschedules itself only while the service is playing, so it ends by
                // itself on pause or stop. A position of -1 still goes to the seek bar, while the
                // text shows 0:00.
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar, rescheduling uses currentTimeView, which must be
                    // non-null here.
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each run flips the time view between visible and invisible, which makes the time blink while
     * playback is paused.
     */
    private RepeatingTask statusBlinker = new RepeatingTask(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (statusBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    private void startStatusBlinker() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    /**
     * Stopping also forces the time view back to visible, so a blink never leaves it hidden.
     * Nothing happens while the view is unresolved.
     */
    private void stopStatusBlinker() {
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar again if onStop cleared it, then sets it and the time text back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * True for any non-null url that differs from the last failed one. While lastBadHtml is null,
     * every non-null url passes.
     */
    private boolean isNewBad7Html(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Needs the layout manager. It stores the first fully visible row, or row 0 when none is fully
     * visible (-1). With a playlist, it also stores the playback state name and the current index,
     * so playbackState must be non-null.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Places the playlist in the manager's current-playlist slot before starting the SAVE action,
     * so the manager finds it when it handles the intent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.action.SAVE", null, this, Radio184983_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", "Radio184983_playlist.json");
        Radio184983_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position >= 0) {
		    playTrackAt(position);
            Analytics.logEvent("Radio", "Play", "Radio184983");
		}
	}

	@Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(AUDIO_GROUP_ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(AUDIO_GROUP_ID_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(AUDIO_GROUP_ID_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(AUDIO_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Groups 1 to 3 also serve as permission request codes and as values of
     * pendingStorageRequestCode, so onRequestPermissionsResult switches on the same constants.
     */
    private static final int AUDIO_GROUP_ID_SET_RINGTONE = 1;
    private static final int AUDIO_GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_GROUP_ID_SET_ALARM_SOUND = 3;
    private static final int AUDIO_GROUP_ID_SHARE = 4;
    private static final int AUDIO_GROUP_ID_TRACK_INFO = 6;

    /**
     * Cache group ids, handled in onContextItemSelected.
     */
    private static final int AUDIO_GROUP_ID_CACHE_PLAY = 11;
    private static final int AUDIO_GROUP_ID_CACHE_DOWNLOAD = 12;
    private static final int AUDIO_GROUP_ID_CACHE_STOP_DOWNLOAD = 13;
    private static final int AUDIO_GROUP_ID_CACHE_PLAY_OFFLINE = 14;
    private static final int AUDIO_GROUP_ID_CACHE_PLAY_STREAMING = 15;
    private static final int AUDIO_GROUP_ID_CACHE_PAUSE = 16;
    private static final int AUDIO_GROUP_ID_CACHE_STOP = 17;
    private static final int AUDIO_GROUP_ID_CACHE_REMOVE_FROM_CACHE = 18;
    private static final int AUDIO_GROUP_ID_CACHE_DELETE_FILE = 19;

    @Override
    protected void setContentView() {
        // Layout supplied to the base activity for this screen.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingStorageRequestCode != -1 && pendingSettingsRequestCode != -1) {
                        requestWritePermissionForRingtone(pendingStorageRequestCode, pendingSettingsRequestCode);
                    }
                }
                else {
                    pendingStorageRequestCode = -1;
                    pendingSettingsRequestCode = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        final int id;
        if (view != null) {
            id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev628627.app651385.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    Analytics.logEvent("Radio", "Play", "Radio184983");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position;
        boolean result = true;
        final AudioItem item;
        position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            case AUDIO_GROUP_ID_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionForRingtone(AUDIO_GROUP_ID_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(AUDIO_GROUP_ID_SET_RINGTONE, position);
                    }
                }
                break;
            case AUDIO_GROUP_ID_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionForRingtone(AUDIO_GROUP_ID_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(AUDIO_GROUP_ID_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case AUDIO_GROUP_ID_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionForRingtone(AUDIO_GROUP_ID_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(AUDIO_GROUP_ID_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case AUDIO_GROUP_ID_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem checkItem = playlist.getItem(position);
                        if (checkItem != null) {
                            String text = buildNowPlayingText(checkItem);
                            // An item that yields no text is shared as listening to the app name.
                            if (text.length() == 0) {
                                String appName = AppInfo.getAppName(this, storedThemeColor);
                                text = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case AUDIO_GROUP_ID_TRACK_INFO:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        item.stream.isLive();
                        // Remembers the item and shows progress dialog 3. onPrepareDialog for that
                        // dialog starts the actual lookup.
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            case AUDIO_GROUP_ID_CACHE_PLAY:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    // Only downloadable, non-live items are cached. A bound cache service is
                    // called directly with autoplay true, and otherwise an intent with the
                    // AUTOPLAY extra starts the service.
                    if (cacheItem != null && cacheItem.isDownloadable()) {
                        boolean stream = cacheItem.stream.isLive();
                        if (!stream) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", cacheItem.url);
                                intent.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            Analytics.logEvent("Radio", "Play", "Radio184983");
                        }
                    }
                }
                break;
            case AUDIO_GROUP_ID_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null && cacheItem.isDownloadable()) {
                        boolean stream = cacheItem.stream.isLive();
                        if (!stream) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", cacheItem.url);
                                intent.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case AUDIO_GROUP_ID_CACHE_STOP_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.url);
                    }
                }
                break;
            case AUDIO_GROUP_ID_CACHE_PLAY_OFFLINE:
                playTrackAt(position);
                Analytics.logEvent("Radio", "Play", "Radio184983");
                break;
            case AUDIO_GROUP_ID_CACHE_PLAY_STREAMING:
                playTrackAt(position);
                Analytics.logEvent("Radio", "Play", "Radio184983");
                break;
            case AUDIO_GROUP_ID_CACHE_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the service's current row, and only while the
                    // service plays this playlist.
                    boolean isItemPlayable = playlist.isCurrentIndex(position);
                    boolean isPlayingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean pauseItem = isPlayingSamePlaylist && isItemPlayable;
                    if (pauseItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case AUDIO_GROUP_ID_CACHE_STOP:
                if (audioService != null && playlist != null) {
                    boolean isItemQueued = playlist.isCurrentIndex(position);
                    boolean isPlayingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean stopItem = isPlayingSamePlaylist && isItemQueued;
                    if (stopItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case AUDIO_GROUP_ID_CACHE_REMOVE_FROM_CACHE:
                // For the current row, the player is reset before the cached progress of that uri
                // goes back to 0. Either path redraws the rows once something was changed.
                if (audioService != null && playlist != null) {
                    boolean wasPlaying = false;
                    boolean isItemQueued = playlist.isCurrentIndex(position);
                    boolean isPlayingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean stopItem = isPlayingSamePlaylist && isItemQueued;
                    if (stopItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        wasPlaying = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);

                            wasPlaying = true;
                        }
                    }
                    if (wasPlaying) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case AUDIO_GROUP_ID_CACHE_DELETE_FILE:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        // Deletes through the bound cache service, or through a DELETE intent when
                        // it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(menuItem);
                break;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio184983_activity_title);

        int id;

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) keeps the id that the inflated layout's root
            // declares.
            id = -1;
            stub.setInflatedId(id);
            View result = stub.inflate();
            if (result == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (storedThemeColor == -1) {
            storedThemeColor = AppInfo.getThemeId(this);
        }

        boolean startBackgroundDownload = false;
        boolean restoredBadFile = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An info dialog that was open is read again with a zero age limit, so it does not
            // rely on a cached playlist.
            restoredBadFile = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                startBackgroundDownload = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // True when the manager reports a load or expansion underway for this screen, so no second
        // request is started.
        boolean isLoaded = Radio184983_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoaded) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio184983_track_types, R.array.Radio184983_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                final long maxAge;
                if (restoredBadFile || startBackgroundDownload) {
                    maxAge = 0;
                } else {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved file up to one day old is
                    // accepted.
                    maxAge = 24 * 60 * 60 * 1000;
                }

                loadPlaylistCached(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio184983/radio_playlist_651385_628627_184983";
                Playlist.PlaylistBuilder tracksBuilder = builder.withTracks(this, R.array.Radio184983_track_files, R.array.Radio184983_track_titles,
                        R.array.Radio184983_track_descriptions, R.array.Radio184983_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();
                refreshTrackList();
            }
        } else {
            // A fresh start recomputes the flags, while a recreated screen keeps the values from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio184983_track_types, R.array.Radio184983_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean isExpanding = Radio184983_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the accent colour of the toolbar theme.
        setToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        final LayoutInflater inflater = LayoutInflater.from(this);

        switch (dialogId) {
            case 2:
                View trackInfo = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = trackInfo;
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfo).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // The cancel acts only when a lookup is still running.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        Intent intent;

        final int selection = item.getItemId();
        switch (selection) {
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    String appName = AppInfo.getAppName(this, storedThemeColor);
                    shareText = getString(R.string.listening_to, appName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.refresh:
                savePreferences();
                expandPlaylist();

                Analytics.logEvent("Radio", "Refresh", "Radio184983");
                Analytics.trackEvent("Radio", "Refresh", null);
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
	protected void onPause() {
		super.onPause();

        savePreferences();

		retainedInstance = false;
	}

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            View trackInfo = trackInfoView;
            if (showingTrackInfo && trackInfo != null) {
                TextView textView = (TextView) trackInfo.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfo.findViewById(R.id.artist_heading);
                View artistLine = trackInfo.findViewById(R.id.artist_line);
                textView = (TextView) trackInfo.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfo.findViewById(R.id.album_heading);
                View albumLine = trackInfo.findViewById(R.id.album_line);
                textView = (TextView) trackInfo.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfo.findViewById(R.id.year_heading);
                View yearLine = trackInfo.findViewById(R.id.year_line);
                textView = (TextView) trackInfo.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfo.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfo.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfo.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfo.findViewById(R.id.description_heading);
                View descriptionLine = trackInfo.findViewById(R.id.description_line);
                textView = (TextView) trackInfo.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfo.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out,
                            // otherwise the restored offset would be clamped against the old
                            // content.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                boolean live = item.stream.isLive();
                if (live) {
                    // A url that failed before is shown at once with empty station data, without a
                    // new request.
                    if (isNewBad7Html(item.url)) {
                        final AudioItem pendingItem = item;
                        pendingTrackInfoItem = pendingItem;
                        final TrackInfoListener<ShoutcastInfo> callback = new TrackInfoListener<ShoutcastInfo>() {
                            public void onResult(ShoutcastInfo result) {
                                showTrackInfo(pendingItem, result);
                            }

                            // The failing url is recorded, so the next request for it skips the
                            // lookup.
                            public void onError(String url, int errorCode) {
                                lastBadHtml = pendingItem.url;
                                showTrackInfo(pendingItem, ShoutcastInfo.empty());
                            }
                        };
                        final RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        loadTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    final AudioItem pendingItem = item;
                    pendingTrackInfoItem = pendingItem;
                    final Radio184983$16 callback = new Radio184983$16(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        loadTask = task;
                        try {
                            // Asset paths are relative to the playlist folder, so folder "music"
                            // and uri "a.mp3" give "music/a.mp3". Before the playlist has loaded,
                            // the screen's own folder is used.
                            String uri = item.url;

                            String folder = playlist != null ? playlist.folder : "Radio184983/radio_playlist_651385_628627_184983";
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        setTrackInfoText(item, ShoutcastInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        loadTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // Without an item, the info dialog opens with whatever the fields still hold.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch( requestCode ) {
            case AUDIO_GROUP_ID_SET_RINGTONE:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED  ) {
                    setAsRingtoneType(pendingSettingsRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case AUDIO_GROUP_ID_SET_NOTIFICATION_SOUND:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED  ) {
                    setAsRingtoneType(pendingSettingsRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case AUDIO_GROUP_ID_SET_ALARM_SOUND:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED  ) {
                    setAsRingtoneType(pendingSettingsRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
        }
        pendingStorageRequestCode = -1;
        pendingSettingsRequestCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio184983_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistCached(24 * 60 * 60 * 1000);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being carried across a configuration change. onPause resets
		// the mark.
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (pendingTrackInfoItem != null) {
		    bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

		bundle.putString("LastBad7Html", lastBadHtml);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
	        View trackInfo = trackInfoView;
	        if (trackInfo != null) {
	            View scrollView = trackInfo.findViewById(R.id.scrollview);
	            if (scrollView != null) {
	                trackInfoScrollY = scrollView.getScrollY();
	                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
	            }
	        }
	    }
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev628627.app651385.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

		if (audioServiceReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app651385.broadcast.STATE_CHANGED");
    		intentFilter.addAction("com.mivorio.dev628627.app651385.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		intentFilter.addAction("com.mivorio.dev628627.app651385.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app651385.broadcast.TRACK_CHANGED");
    		intentFilter.addAction("com.mivorio.dev628627.app651385.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

    		audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null) {
    			registerReceiver(audioServiceReceiver, intentFilter);
    		}
        }

		if (ringtoneReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_SET");
    		intentFilter.addAction("com.mivorio.dev628627.app651385.SetRingtoneService.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

    		ringtoneReceiver = new SetRingtoneReceiver();
    		if (ringtoneReceiver != null) {
    			registerReceiver(ringtoneReceiver, intentFilter);
    		}
        }

		if (playlistReceiver == null) {
		    IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    intentFilter.addAction("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    intentFilter.addAction("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    intentFilter.addAction("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    intentFilter.addAction("com.mivorio.dev628627.app651385.Radio184983.PlaylistManager.broadcast.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		    playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null) {
		        registerReceiver(playlistReceiver, intentFilter);
            }
        }
		
		updatePlaybackUi();
    }

	@Override
	protected void onStop() {
		super.onStop();

        if (playlistExpandable && !Radio184983_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // onServiceConnected starts the blink and the progress updater again after the next bind.
        stopStatusBlinker();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // An established or pending connection is unbound, and serviceBinding is reset along with it.
        if (serviceConnected || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
            serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
		}
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are looked up again on the next use after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
	}

    @Override
    protected boolean isParentReachable() {
        String platform = "material";

        return activityHelper.isReachable(this, platform);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        setToolbarColors(swatchTextColor);

    }

    @Override
    protected void onUserLeaveHint() {
    }
}
