/*
 * An Android screen that lists a radio playlist in a RecyclerView, controls a bound AudioService
 * with start intents, and shows that service's state on play and pause buttons, a title, a time
 * label and a seek bar. The playlist is either built from resource arrays or passed through
 * Radio184986_PlaylistManager, which loads, expands and saves a JSON file and reports back with
 * PLAYLIST_* broadcasts. onStart binds the audio service and registers three receivers, and onStop
 * undoes each of these, so broadcasts reach this screen only between those two calls. Context menu
 * entries start track info lookups, cache downloads and deletions, and setting a track as
 * ringtone, notification or alarm sound. The sound entries pass through a write-settings step and
 * a storage permission step, and pendingType and pendingPosition carry the request across the
 * dialogs and result callbacks.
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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and its own track click and
 * context menu listener for the playlist adapter. The inner receivers, connections and runnables
 * read and write its fields directly, so they share one set of view and service references.
 */
public class Radio184986
	extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * A receiver whose onReceive takes no action for any intent it gets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do
        }
    }

    /**
     * Registered in onStart for five audio broadcast actions and unregistered in onStop. A
     * receiver registered with registerReceiver and no handler runs onReceive on the main thread,
     * which is why it can change views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every action is ignored unless the service's playlist isSameAs this screen's
            // playlist, so playback started from another playlist does not move these controls.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev628627.app651385.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.STATE");
                intent.getIntExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and NullPointerException if the STATE extra is missing, so the sender
                // has to put an exact constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // The blink task may have left the time label invisible, so stopping it is
                    // followed by forcing the label visible again.
                    case Playing: {
                        Radio184986.this.updateNowPlaying();
                        Radio184986.this.updatePlayPauseButtons(true);
                        if ((Radio184986.this.blinkHelper != null) && (currentTimeView != null)) {
                            Radio184986.this.blinkHelper.stop();
                            Radio184986.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused starts the blink task, which hides and shows the time label on
                    // alternate runs until a later state stops it.
                    case Paused: {
                        Radio184986.this.updatePlayPauseButtons(false);
                        if (Radio184986.this.blinkHelper != null) {
                            Radio184986.this.blinkHelper.start();
                        }
                        break;
                    }
                    // A new track is being prepared, so the title comes from the service, the
                    // buttons show the pause state, and the seek bar and time label go back to
                    // zero.
                    case Preparing: {
                        if (Radio184986.this.audioService != null) {
                            Radio184986.this.setTitleText(Radio184986.this.audioService.getTrackTitle());
                        }
                        Radio184986.this.updatePlayPauseButtons(true);
                        if ((Radio184986.this.blinkHelper != null) && (Radio184986.this.currentTimeView != null)) {
                            Radio184986.this.blinkHelper.stop();
                            Radio184986.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio184986.this.seekBar != null) {
                            Radio184986.this.seekBar.setProgress(0);
                        }
                        Radio184986.this.setTimeText("0:00");
                        break;
                    }
                    // onStop sets seekBar to null, so it is looked up again here before being
                    // reset; without the lookup a Stopped broadcast after a restart would leave
                    // the bar unreset.
                    case Stopped: {
                        if (Radio184986.this.seekBar == null) {
                            Radio184986.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Radio184986.this.seekBar != null) {
                            Radio184986.this.seekBar.setProgress(0);
                        }
                        Radio184986.this.setTimeText("0:00");
                        Radio184986.this.updatePlayPauseButtons(false);
                        if ((Radio184986.this.blinkHelper != null) && (currentTimeView != null)) {
                            Radio184986.this.blinkHelper.stop();
                            Radio184986.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it is not the no-track text, so that
                        // placeholder stays visible after a stop.
                        if (Radio184986.this.statusText != null && !Radio184986.this.statusText.equals(getString(R.string.no_track))) {
                            Radio184986.this.setTitleText("");
                        }
                        break;
                    }
                }
                // Rows are redrawn so each row can reflect the new playback state of its item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev628627.app651385.broadcast.POSITION_CHANGED".equals(action)) {

                // The SEEK_POSITION extra, 0 when absent, drives both the seek bar progress and
                // the formatted time label; without a seek bar only the label changes.
                if (Radio184986.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev628627.app651385.extra.SEEK_POSITION", 0);
                    Radio184986.this.seekBar.setProgress(position);
                    Radio184986.this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev628627.app651385.extra.SEEK_POSITION", 0);
                    Radio184986.this.setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev628627.app651385.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Missing or empty text shows the no-track string. When the service is stopped and
                // the title shows anything other than that string, the text becomes empty, so a
                // stale title is cleared rather than replaced.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = Radio184986.this.getString(R.string.no_track);
                }
                else if ((Radio184986.this.audioService != null)
                    && (Radio184986.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    && (Radio184986.this.statusText != null)
                    && !Radio184986.this.statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Radio184986.this.setTitleText(nowPlaying);
            }
            else if ("com.mivorio.dev628627.app651385.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev628627.app651385.broadcast.ERROR".equals(action)) {

                // A null message leaves the current title unchanged; otherwise the error text
                // replaces it and is also stored in statusText for saving.
                String error =
                    intent.getStringExtra("com.mivorio.dev628627.app651385.extra.ERROR_MESSAGE");
                if (error != null) {
                    Radio184986.this.setTitleText(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions and unregistered in onStop;
     * neither branch of onReceive takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {

            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev628627.app651385.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the results of the LOAD, EXPAND and SAVE requests that loadPlaylist, expandPlaylist
     * and savePlaylist send to Radio184986_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {

            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist. It is true when the service is bound and either has no
                // playlist or has one isSameAs the old one, and it decides whether the service is
                // handed the new list below.
                boolean playlistIsSame =
                    (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Every load resets repeat to OFF, while shuffle comes from the saved preference
                // through getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio184986.this.getPlaylistMode();
                // The loaded playlist is handed over through a static on the manager class rather
                // than the intent; null means there is nothing to apply and the rest of the branch
                // is skipped.
                Playlist newPlaylist = Radio184986_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    Radio184986.this.playlist = newPlaylist;
                    Radio184986.this.playlist.repeatMode = repeatMode;
                    Radio184986.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current index and playback state
                    // onto the new list before the adapter is given it, so the highlighted row
                    // matches what is playing.
                    syncServicePlaylist(Radio184986.this.playlist);

                    refreshTrackList();
                    // The loaded list is written back at once by sending a SAVE request to the
                    // manager service.
                    savePlaylist();

                    if (playlistIsSame) {
                        audioService.setPlaylist(Radio184986.this.playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes the title, time and buttons, and resumes the blink when the
                    // service is paused on this playlist.
                    Radio184986.this.updateNowPlaying();
                    if ((audioService != null)
                        && (isPlaylistPlaying())
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (Radio184986.this.blinkHelper != null) {
                            Radio184986.this.blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // When the manager reports that no playlist was loaded, the list is rebuilt from
                // the resource arrays through an expand request, which also shows the refresh
                // spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as a load, except that no save is sent here because the expand
                // intent already asks the manager to save after expanding.
                boolean playlistIsSame =
                    (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio184986.this.getPlaylistMode();
                Playlist newPlaylist = Radio184986_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    Radio184986.this.playlist = newPlaylist;
                    Radio184986.this.playlist.repeatMode = repeatMode;
                    Radio184986.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio184986.this.playlist);

                    refreshTrackList();

                    if (playlistIsSame) {
                        audioService.setPlaylist(Radio184986.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when no playlist came back, so a failed expand does
                // not leave it running.
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The STATUS extra is turned into a PlaylistStatus with valueOf, which throws for
                // unknown names; only ERROR_EXPANDING has an action, which is hiding the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Parent classes

    private static boolean debugEnabled = true;

    /**
     * One instance is shared by every instance of this activity; isParentReachable passes it this
     * activity and the string "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // Theming

    int themeId = -1;

    /**
     * Set only when onToolbarSwatchReady gets a value other than -1, and used as the background of
     * the music controls layout.
     */
    private int swatchColor;

    // State

    private String statusText;

    // Services

    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared on disconnect and in onStop. audioService can still
     * hold a reference while this is false, because only onDestroy sets it to null.
     */
    private boolean audioBound = false;
    /**
     * Marks that bindService was called but no connection has arrived yet, so onStart does not
     * bind twice; onStop unbinds when either flag is set, releasing a pending bind too.
     */
    private boolean bindRequested = false;
    /**
     * The three receiver fields are non-null only between onStart and onStop, and the null checks
     * there make registration and unregistration happen once each.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set only by cacheConnection; while it is null the context menu cache actions fall back to
     * start intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    // Track Info

    private View trackInfoView;
    /**
     * The track info fields hold the text of the last track info dialog; onSaveInstanceState
     * stores them and onCreate restores them so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being looked up; a non-null value in the saved state makes onCreate
     * treat track info as showing. trackInfoTask is the lookup in progress, cancelled by the
     * progress dialog's cancel and by onDestroy.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares URLs with this value, so a stream whose lookup returned null is not
     * looked up again; an empty string lets every URL count as new again.
     */
    volatile String lastBadHtml;  // Last type 7 HTML page that wasn't showing ICY info

    // Playlist

    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate; when true, the first track is played once, either when the
     * service connects or when the track list is refreshed, and the flag is then cleared.
     */
    private boolean autoPlayFirst;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in the next onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu has not been created or the refresh action was
     * removed; showRefreshSpinner uses progressPending to hold a spinner request until this
     * exists.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; saved in the bundle and cleared by
     * the dialog's OK button and cancel.
     */
    boolean showingTrackInfo;

    // Toast

    private Toast toast = null;

    // Buttons / Progress bar

    private int controlColor = 0xDFFFFFFF;
    /**
     * Both colors start as white with a high alpha in ARGB form and are replaced by
     * applyThemeColors.
     */
    private int toolbarColor = 0xDFFFFFFF;

    /**
     * These flags decide which context menu entries appear and whether their selections act; with
     * these defaults only share is offered. Ringtone also needs phone service.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share action stays in the options menu with an icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuEnabled = false;

    /**
     * Replaced in every onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * This screen's playlist. When the service is already playing an isSameAs list,
     * onServiceConnected replaces this with the service's own instance so both share index and
     * state.
     */
    private Playlist playlist;

    /**
     * Created on the main thread with the activity, so posting to it moves task listener results
     * back onto the main thread before dialogs are touched.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * pendingType is 1 for ringtone, 2 for notification and 3 for alarm, and -1 when no request is
     * pending; it is also used as the permission request code, which onRequestPermissionsResult
     * maps back. pendingPosition is the playlist index of the chosen track.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheDownloadHelper serviceCache;

    /**
     * The views below are looked up lazily and cached; onStop sets seekBar and titleView to null
     * so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private CacheCleanupTask cacheCleanupTask;

    /**
     * Connection to the audio service bound in onStart and playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // The service comes from the binder's serviceReference. audioBound is set before the
            // null checks below, so each later use of audioService still guards against null.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            audioBound = true;

            updateNowPlaying();
            // onStop stops the blink, so when the service is paused on this playlist it is
            // restarted here after the bind comes back.
            if ((audioService != null)
                && (isPlaylistPlaying())
                && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (Radio184986.this.blinkHelper != null) {
                    Radio184986.this.blinkHelper.start();
                }
            }

            // See if playing the active playlist.

            if ((playlist != null) && (audioService != null)) {
                // Three cases follow: a service with no or an empty playlist is given this one
                // without autoplay; a service playing a different list is left alone; a service on
                // the same list keeps its own instance, which this screen and the adapter adopt so
                // index and state match playback.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(Radio184986.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (!playlist.isSameAs(servicePlaylist)) {
                    // Service is playing a different playlist, don't mess with it.
                }
                else {
                    Radio184986.this.playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter activeAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (activeAdapter != null) {
                        activeAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Only reached when both the playlist and the service exist; the first track plays
                // once and the flag is cleared.
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            Radio184986.this.audioBound = false;
        }
    };

    /**
     * Connection for the audio cache service; on connect it selects the cache file used by this
     * screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            // Switches the cache service to this screen's cache data file before the context menu
            // or the cleanup task look up entries in it.
            audioCacheService.switchCache("Radio184986_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cached helper is dropped together with the connection.
            serviceCache = null;
        }
    };

    /**
     * A RepeatingTask whose runnable flips the time label's visibility each run, so the paused
     * time blinks; the state receiver and the connection start it, and stop it when play resumes
     * or the screen stops.
     */
    private RepeatingTask blinkHelper = new RepeatingTask(new Runnable() {

        public final void run() {
            if (Radio184986.this.currentTimeView != null) {
                // The current blinkVisible value is applied and then flipped: starting from false,
                // the first run hides the label and the second shows it.
                if (blinkVisible) {
                    Radio184986.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Radio184986.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Polls the service position once per second while it plays. It reposts itself on the seek
     * bar, or on the time label when there is no seek bar, and stops reposting when isPlaying
     * turns false; onStop removes it from both views.
     */
    private Runnable positionUpdater = new Runnable() {

        public final void run() {
            if (audioService != null) {
                if (Radio184986.this.seekBar != null) {
                    int position = Radio184986.this.audioService.getPosition();
                    // A position of -1 means the service has none: the time label shows 0:00 and
                    // the seek bar is given -1, which ProgressBar clamps to its minimum.
                    if (position != -1) {
                        Radio184986.this.seekBar.setProgress(position);
                        Radio184986.this.setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Radio184986.this.seekBar.setProgress(position);
                        Radio184986.this.setTimeText("0:00");
                    }
                    if (Radio184986.this.audioService.isPlaying()) {
                        Radio184986.this.seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    // setTimeText has just looked up currentTimeView, and this branch reposts the
                    // runnable on that view.
                    int position = Radio184986.this.audioService.getPosition();
                    if (position != -1) {
                        Radio184986.this.setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Radio184986.this.setTimeText("0:00");
                    }
                    if (Radio184986.this.audioService.isPlaying()) {
                        Radio184986.this.currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // region - Implemented methods

    @Override
    public void onClick(View view) {

        // A null view is ignored.
        if (view == null) {
            return;
        }

        int id = view.getId();

        // The service is given this playlist and asked through a start intent to play the current
        // index, or 0 without a playlist; a started service keeps running after this screen
        // unbinds.
        if (id == R.id.play) {
            if (Radio184986.this.audioService != null) {
                Radio184986.this.audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(Radio184986.this.audioService.getPlayAction(),
                    null, Radio184986.this, Radio184986.this.audioService.getClass());
                intent.putExtra("com.mivorio.dev628627.app651385.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 3);
                Radio184986.this.startService(intent);
                Analytics.logEvent("Radio", "Play", "Radio184986");
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop have no effect while the service is not bound.
            if (Radio184986.this.audioService != null) {
                Radio184986.this.startService(new Intent(Radio184986.this.audioService.getPauseAction(),
                    null, Radio184986.this, Radio184986.this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (Radio184986.this.audioService != null) {
                Radio184986.this.startService(new Intent(Radio184986.this.audioService.getStopAction(),
                    null, Radio184986.this, Radio184986.this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist it moves to the previous track; otherwise only
            // the playlist's own cursor moves and the rows are redrawn, and with no playlist a
            // toast is shown.
            if (isPlaylistPlaying()) {
                Radio184986.this.startService(new Intent(Radio184986.this.audioService.getPrevAction(),
                    null, Radio184986.this, Radio184986.this.audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Radio184986.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Same three cases as previous: the service advances when it plays this list, else the
            // local cursor advances with a MANUAL reason, else a toast.
            if (isPlaylistPlaying()) {
                Radio184986.this.startService(new Intent(Radio184986.this.audioService.getNextAction(),
                    null, Radio184986.this, Radio184986.this.audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Radio184986.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles between
            // the two and shows a toast for the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // mode counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * A background pass that reconciles the cache entries with the playlist and the service's
     * playback, returning TRUE when any entry changed so onPostExecute redraws the list. owner has
     * to be set before execute, because doInBackground reads it without a check.
     */
    final class CacheCleanupTask extends AsyncTask {

        Radio184986 owner;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean needUpdate = false;

            // Without a playlist or a cache service nothing is checked and FALSE is returned.
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {

                boolean verifyAsFile = CachePreferences.isKeepCache();
                boolean autoDownload = CachePreferences.isAutoDownload();

                if (owner.audioService != null) {
                    // When the service plays a different playlist, currItem is the object from
                    // AudioItem.empty(), and the later current-item checks also require
                    // playlistIsSame, so no row is marked current.
                    boolean playlistIsSame = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    AudioItem currItem = playlistIsSame ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int max = owner.playlist.size();
                    // The loop checks isCancelled on each item, so the cancel(true) in onStop ends
                    // it early.
                    for (int index = 0; (index < max) && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            boolean thisIsCurrent = item.isSameTrack(currItem);
                            if (owner.audioCacheService.contains(uri)) {
                                // Validate item
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // An entry counts as valid only when the keep-cache preference
                                    // is on and a file exists at the cache path. With that
                                    // preference off, every entry marked downloaded is marked not
                                    // downloaded and needUpdate becomes true.
                                    boolean validated =
                                        verifyAsFile
                                            && (owner.audioCacheService != null)
                                            && (uri != null)
                                            && (uri.length() > 0)
                                            && new File(owner.audioCacheService.getFilePath(uri)).exists();
                                    if (!validated) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        needUpdate = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto download is on
                                // and the item is downloadable and not a live stream; otherwise
                                // playing or streaming entries that are not the service's current
                                // item go back to STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        owner.audioCacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING)) {
                                    // Reset to "Stopped" if not really playing
                                    if (!playlistIsSame || !thisIsCurrent) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                            // The current item's state follows the service: playing and streaming
                            // gives STREAMING, playing otherwise gives PLAYING, paused gives
                            // PAUSED, and any other state leaves it as it was. This step runs
                            // whether or not the URI was found in the cache.
                            if (playlistIsSame && thisIsCurrent) {
                                // Mark the current item with the service's playback state.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needUpdate = true;
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needUpdate = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Only check that downloaded items are still valid
                    int max = owner.playlist.size();
                    for (int index = 0; (index < max) && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean validated =
                                        verifyAsFile
                                            && (owner.audioCacheService != null)
                                            && (uri != null)
                                            && (uri.length() > 0)
                                            && new File(owner.audioCacheService.getFilePath(uri)).exists();
                                    if (!validated) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return needUpdate ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected final void onPostExecute(Object result) {

            // The Boolean from doInBackground is unboxed, and the rows are redrawn only when the
            // pass changed at least one entry and the task was not cancelled.
            boolean needUpdate = (Boolean) result;
            if (!isCancelled()) {
                if (needUpdate) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Nothing to do
        }
    }

    // endregion

    // region - Overridden methods

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the string "material" to the shared ParentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Each entry's item id is the playlist index, which onContextItemSelected reads back with
     * getItemId, while the group id picks the action. An invalid index or a missing playlist
     * leaves the menu empty, and track info is offered only for a non-null item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {

        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            if (hasPhoneService()) {
                menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    public final void onTrackClick(int index) {

        // Negative indexes are ignored; a valid click plays that track and logs a Play event.
        if (index >= 0) {
            playTrack(index);
            Analytics.logEvent("Radio", "Play", "Radio184986");
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        // A swatch of -1 means none, so the controls keep their background, but the text color is
        // still applied; applyThemeColors treats -1 as a request for the theme accent.
        if (swatchColor != -1) {
            Radio184986.this.swatchColor = swatchColor;

            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(Radio184986.this.swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    // endregion

    // region - Activity lifecycle

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio184986_activity_title);

        // Insert layout for play, pause etc.

        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls stub is filled with the radio controls layout; an inflated id of -1,
        // View.NO_ID, makes the inflated view keep the id set in its own layout.
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.radio_controls);
            musicControlStub.setInflatedId(-1);
            View stubView = musicControlStub.inflate();
            if (stubView == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // Hook up buttons.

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
        // Fixed size tells RecyclerView that adapter changes do not change its own size, so it can
        // skip a full layout on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the theme has not been resolved yet; AppInfo resolves it once per instance.
        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        // Restore saved state

        boolean showTrackInfo = false;

        // A non-null gettingTrackInfo in the saved state sets showTrackInfo, which makes the
        // playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = showTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            this.gettingTrackInfo = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (this.gettingTrackInfo != null) {
                showTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            // The saved status text goes straight back into the title view.
            this.statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }

            this.progressPending = savedInstanceState.getBoolean(BUNDLE_PROGRESS_PENDING);
            this.needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }

        // Playlist

        autoPlayFirst = false;

        // When the manager is not already loading or expanding, an expandable list is loaded from
        // its file and a plain one is built from resources. Otherwise a request is already running
        // and its result will arrive through PlaylistManagerReceiver.
        if (!Radio184986_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio184986_track_types,
                    R.array.Radio184986_track_files);
            if (playlistExpandable) {
                // Get playlist from file, expanding if need be.
                this.needRefreshAction = true;
                // The max age is 0 while track info is showing, and otherwise 24 * 60 * 60 * 1000
                // = 86,400,000 milliseconds, one day.
                loadPlaylist(showingTrackInfo || showTrackInfo ? 0L : (long) (24 * 60 * 60 * 1000));
            }
            else {
                // Create playlist from resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same folder string is used for asset lookups in onPrepareDialog and for the
                // template playlist in expandPlaylist.
                builder.folder = "Radio184986/radio_playlist_651385_628627_184986";
                Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this,
                    R.array.Radio184986_track_files,
                    R.array.Radio184986_track_titles,
                    R.array.Radio184986_track_descriptions,
                    R.array.Radio184986_track_types);
                // Built from the four resource arrays with automatic expansion, the saved shuffle
                // mode, repeat off and this class's name, then shown at once because no manager
                // request is needed.
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        else {
            // Only a fresh start recomputes expandability here; after recreation the value
            // restored from the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Radio184986_track_types,
                        R.array.Radio184986_track_files);
                this.needRefreshAction = playlistExpandable;
            }
            // An expand already in progress shows the spinner, which is hidden when the EXPANDED
            // or ERROR broadcast arrives.
            if (Radio184986_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        //Detect the original rotation of the device
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to use the accent color of the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being retained across a configuration change until the next
        // onPause clears it.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {

        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds once per start. The intent carries the START action and player type 3, and
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!audioBound && !bindRequested) {
            // Bind to the audio service
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev628627.app651385.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver

        if (audioServiceReceiver == null) {
            // The filter lists the five actions that AudioServiceReceiver tells apart, and adds
            // the default category.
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

        // Register set ringtone service receiver

        if (setRingtoneReceiver == null) {
            // Filter for the two SetRingtoneService results.
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app651385.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register playlist manager service receiver

        if (playlistManagerReceiver == null) {
            // Filter for the five playlist manager results handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls at once in case the service was already bound.
        updateNowPlaying();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saves the scroll row and playback state each time the screen leaves the foreground.
        savePlaybackPosition();

        retaining = false;
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding; an expand saves by itself.
        if (playlistExpandable && !Radio184986_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheCleanupTask != null) {
            // The cleanup task is cancelled with interruption and its field cleared.
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        // onServiceConnected starts the blink and the position loop again after the next bind.
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(positionUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(positionUpdater);
        }

        // Unbinds when a connection exists or a bind was requested; after this, broadcasts and
        // service state no longer reach the screen until onStart.
        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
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

        // Cached views are dropped so that later lookups find the current ones, and setting
        // titleView to null also lets updateNowPlaying write the title again.
        titleView = null;
        seekBar = null;

        // The spinner is hidden because the receiver that would hide it is unregistered above.
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // A running lookup is cancelled and the service reference dropped when the activity is
        // destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // gettingTrackInfo is stored with putParcelable, so AudioItem has to be Parcelable.
        if (gettingTrackInfo != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is stored only while the info dialog shows; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            // Save scroll position of track info description
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(BUNDLE_PROGRESS_PENDING, progressPending);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {

        // Called when Home key pressed
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists act here: an EXPANDED status expands again, a SAVED status
        // loads the file with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio184986_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist.
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_PLAYLIST_REFRESH_MILLISECS);
            }
        }
    }

    // endregion

    // region - Overridden menu methods

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareMenuEnabled the share item is always shown in the bar with its icon; otherwise
        // it is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // before the menu existed is shown now; otherwise the item is removed and refreshItem
        // cleared so the spinner methods do nothing.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant receives the inflater and true in addition to the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.share: {
            // With an active service the text is the listening_to string for the service's title,
            // unless the title is empty or the no-track text, then a space and the URL when the
            // item shows it. Otherwise the playlist's current item is described, and an empty
            // result falls back to the app name.
            String shareText = "";
            if ((audioService != null) && audioService.isActive()) {
                String currentText = audioService.getTrackTitle();
                if ((currentText != null) && (currentText.length() > 0) && !currentText.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, currentText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.showsUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.url;
                }
            }
            else {
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
        }
        // This item only shows a toast.
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        case R.id.stop: {
            if (Radio184986.this.audioService != null) {
                startService(new Intent(Radio184986.this.audioService.getStopAction(),
                    null, Radio184986.this, Radio184986.this.audioService.getClass()));
            }
            handled = true;
            break;
        }
        // The scroll row is saved first so that refreshTrackList can scroll back to it when the
        // expanded list arrives.
        case R.id.refresh: {
            savePlaybackPosition();
            expandPlaylist();
            Analytics.logEvent("Radio", "Refresh", "Radio184986");
            Analytics.trackEvent("Radio", "Refresh", null);
            handled = true;
            break;
        }
        // The shuffle items leave handled false, so they are also passed to
        // super.onOptionsItemSelected.
        case R.id.shuffle_mode_on: {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }
        case R.id.shuffle_mode_off: {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }
        // The repeat items count as handled only when a playlist exists.
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }
        }

        if (handled || super.onOptionsItemSelected(item)) {
            return  true;
        }

        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its fields. OK and cancel both clear showingTrackInfo.
        case DIALOG_TRACK_INFO: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog =
                new AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {

                        public final void onClick(DialogInterface dialog, int id) {

                            showingTrackInfo = false;
                        }

                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {

                        public final void onCancel(DialogInterface dialog) {

                            showingTrackInfo = false;
                        }
                    }
                    )
                .create();
            break;
        }
        // Cancelling the progress dialog cancels the lookup and removes the dialog, so the next
        // showDialog builds a new one and starts a new lookup.
        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public final void onCancel(DialogInterface dialog) {

                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        }
        default: {
            dialog = super.onCreateDialog(id);
            break;
        }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // onPrepareDialog runs each time showDialog shows a dialog, so the track info fields are
        // refilled and a lookup is started on every showing of the progress dialog.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The title falls back to the no-title string. Each other field shows its heading,
            // rule and text only when it is non-empty, and hides all three otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling before layout would have nothing to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup target is the item that GROUP_TRACK_INFO stored. Live streams use a
            // remote ShoutcastInfo lookup, unless the URL equals lastBadHtml, in which case the
            // dialog shows empty info at once.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.stream.isLive()) {
                    if (isNewBadHtml(item.url)) {
                        gettingTrackInfo = item;
                        TrackInfoListener<ShoutcastInfo> listener =
                            new TrackInfoListener<ShoutcastInfo>() {

                                // Notified when info task completes or is cancelled.
                                public void onResult(ShoutcastInfo result) {

                                    // A result clears lastBadHtml; a null result stores this URL
                                    // so the next request for the same stream skips the network;
                                    // an error clears it. Each path ends in showTrackInfo.
                                    if (result != null) {
                                        lastBadHtml = "";
                                        showTrackInfo(item, result);
                                    }
                                    else {
                                        lastBadHtml = item.url;
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                }

                                // Notified when there's a fatal error.
                                public void onError(String url, int errorCode) {
                                    lastBadHtml = "";
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };

                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    // Other items read tags from a bundled asset or from the remote URL, and both
                    // tasks report to one listener that swaps the progress dialog for the info
                    // dialog.
                    gettingTrackInfo = item;
                    TrackInfoListener<TrackInfo> listener =
                        new TrackInfoListener<TrackInfo>()
                            {

                                public void onResult(final TrackInfo info) {

                                    // Both fields are cleared on the thread that calls the
                                    // listener; the dialog change itself is posted to the
                                    // main-thread handler.
                                    trackInfoTask = null;
                                    gettingTrackInfo = null;
                                    if (info != null) {
                                        if (handler != null) {
                                            handler.post(new Runnable() {

                                                public final void run() {

                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    // Title and description come from the playlist item,
                                                    // and album, artist and year from the tag info.
                                                    trackInfoTitle = item.title;
                                                    trackInfoAlbum = info.album;
                                                    trackInfoArtist = info.artist;
                                                    trackInfoYear = info.year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(DIALOG_TRACK_INFO);
                                                    Analytics.trackEvent("Radio", "Show Track Info", "Shown");
                                                }
                                            });
                                        }
                                    }
                                    else {
                                        if (handler != null) {
                                            handler.post(new Runnable() {

                                                public final void run() {

                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    trackInfoTitle = "";
                                                    trackInfoArtist = "";
                                                    trackInfoAlbum = "";
                                                    trackInfoYear = "";
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = "";
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(DIALOG_TRACK_INFO);
                                                    Analytics.trackEvent("Radio", "Show Track Info", "Empty or Error");
                                                }
                                            });
                                        }
                                    }
                                }

                                // Tags that cannot be read give the same empty dialog as no tags.
                                public void onError(String url, int errorCode) {
                                    onResult(null);
                                }
                            };

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = item.url;
                            final String folder = (playlist != null) ? playlist.folder : "Radio184986/radio_playlist_651385_628627_184986";
                            // The asset path is prefixed with the playlist folder when one is set,
                            // for example folder "sounds" and url "a.mp3" give "sounds/a.mp3".
                            // Before the playlist has loaded, the screen's own folder is used.
                            filename = (folder == null) || "".equals(folder) ? filename : folder + "/" + filename;
                            // openFd throws an IOException subclass when the asset is missing or
                            // stored compressed, which goes to the catch below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        }
                        catch (IOException e) {
                            // A failed asset open still shows the info dialog, with every field
                            // empty, and logs an Asset Not Found event.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    public final void run() {

                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                        Analytics.trackEvent("Radio", "Show Track Info", "Asset Not Found");
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            }
            else {
                // With no item to look up, the progress dialog is removed and an error toast
                // shown.
                if (handler != null) {
                    handler.post(new Runnable() {

                        public final void run() {

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio184986.this, R.string.track_info_lookup_error, Toast.LENGTH_LONG).show();
                        }
                    }
                    );
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    // endregion

    // region - Context menu methods

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the playlist index; items with id -1 go straight to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = true;

        int groupId = item.getGroupId();
        AudioItem audioItem;
        switch (groupId) {

        case GROUP_PLAY_ITEM: {
            // Play track

            playTrack(position);
            Analytics.logEvent("Radio", "Play", "Radio184986");
            break;
        }
        case GROUP_RESUME_ITEM: {
            playTrack(position);
            Analytics.logEvent("Radio", "Play", "Radio184986");
            break;
        }
        // Pause and stop apply only when the service plays this playlist and the position is its
        // current index; otherwise nothing happens, but the item still counts as handled.
        case GROUP_PAUSE_ITEM: {
            if (audioService != null) {
                boolean canPause = false;
                if ((playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                    canPause = true;
                }
                if (canPause) {
                    // Pause playback
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        }
        case GROUP_STOP_ITEM: {
            if (audioService != null) {
                boolean canStop = false;
                if ((playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                    canStop = true;
                }
                if (canStop) {
                    // Stop playback
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        }
        // For the current item the service is reset and the cached progress set to 0; for any
        // other item only the cached progress is set to 0, and only when the cache service is
        // bound. Rows are redrawn after either change.
        case GROUP_RESET_ITEM: {
            if ((audioService != null) && (playlist != null)) {
                boolean entryChanged = false;
                if (playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                    // Wipe bookmark for current item
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.reset();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }
                    entryChanged = true;
                }
                else if (audioCacheService != null) {
                    // Wipe bookmark for item
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                    entryChanged = true;
                }
                if (entryChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        // The type codes 1, 2 and 3 travel on as pendingType and permission request codes. When
        // the app cannot write system settings, the user is first asked to allow that.
        case GROUP_RINGTONE: {
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(1, position);
                }
                else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            break;
        }
        case GROUP_NOTIFICATION_SOUND: {
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, position);
                }
                else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            break;
        }
        case GROUP_ALARM_SOUND: {
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, position);
                }
                else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            break;
        }
        // Shares the describeItem text for the chosen row, falling back to the app name when it is
        // empty, and shows a toast when the item or playlist is missing.
        case GROUP_SHARE: {
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String shareText = describeItem(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
        }
        // Stores the item and shows the progress dialog, whose onPrepareDialog starts the lookup.
        case GROUP_TRACK_INFO: {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    trackItem.stream.isLive();
                    gettingTrackInfo = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        }
        // Only downloadable items that are not live streams are downloaded; the bound cache
        // service is used directly, or else an intent with AUTOPLAY true is sent to
        // AudioCacheService.
        case GROUP_DOWNLOAD_AND_PLAY: {
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if ((audioItem != null) && audioItem.isDownloadable()) {
                    // Can only download and play remote items that aren't streams.
                    if (!audioItem.stream.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        Analytics.logEvent("Radio", "Play", "Radio184986");
                    }
                }
            }
            break;
        }
        // Same path as download and play, with autoplay false and no analytics event.
        case GROUP_DOWNLOAD_ONLY: {
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if ((audioItem != null) && audioItem.isDownloadable()) {
                    // Can only download remote items that aren't streams.
                    if (!audioItem.stream.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, false);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;
        }
        // Cancelling a download needs the bound cache service; without it nothing happens.
        case GROUP_CANCEL_DOWNLOAD: {
            if (playlist != null) {
                if (audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.url);
                    }
                }
            }
            break;
        }
        // Deletes the cached file directly when bound, or else sends a DELETE intent to
        // AudioCacheService.
        case GROUP_DELETE_DOWNLOAD: {
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.url);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", audioItem.url);
                        startService(intent);
                    }
                }
            }
            break;
        }
        default: {
            handled = false;
            break;
        }
        }

        if (handled) {
            return true;
        }

        // Unhandled - call superclass.

        return super.onContextItemSelected(item);
    }

    // endregion

    // region - Overridden permission methods

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request code is the sound type passed to requestPermissions, so a grant for 1, 2 or
        // 3 sets the pending track as ringtone, notification or alarm sound. The pending values
        // are cleared after every result, including other codes.
        switch (requestCode) {
        case 1: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the request code used when opening the write-settings screen. If writing is now
        // allowed and a request is pending, it continues to the storage permission step; otherwise
        // the pending values are cleared.
        switch (requestCode) {
        case 50: {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingPosition != -1)) {
                    setSoundWithPermission(pendingType, pendingPosition);
                }
            }
            else {
                pendingType = -1;
                pendingPosition = -1;
            }
            break;
        }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // endregion

    // region - Utility methods

    private boolean isPlaylistPlaying() {

        // True only when the service is bound, this screen has a playlist, and the service's
        // playlist isSameAs it; broadcasts, buttons and controls all depend on this check.
        return (audioService != null)
            && (playlist != null)
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Hands newPlaylist to the service while keeping the current track, and returns early when the
     * service plays an unrelated list. When called from PLAYLIST_LOADED the playlist field already
     * is newPlaylist, so isEqualTo compares the service's list with the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The static loader is run before the playlists are compared.
                Playlist.ensureLoaded();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // Service is playing a different playlist, leave it alone.
                        return;
                    }
                    // If the playlist's contents are the same, restore the current item.
                    int currIndex = servicePlaylist.getCurrentIndex();
                    // The service list's index is kept only when its item is the service's current
                    // item. Otherwise the current item is searched in the new list, by item then
                    // by URL; for example, if it sat at index 4 but is at index 2 in the new list,
                    // the index becomes 2. When it is not found the index is -1 and left unset.
                    if ((currIndex == -1) || !AudioItem.isSame(servicePlaylist.getItem(currIndex), audioService.getCurrentItem())) {
                        AudioItem currItem = audioService.getCurrentItem();
                        if (currItem != null) {
                            int index = newPlaylist.indexOf(currItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currItem.url);
                            }
                            currIndex = index;
                        }
                        else {
                            currIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currIndex)) {
                        newPlaylist.setCurrentIndex(currIndex);
                    }
                }
                // The playback state is copied whenever the service has a playlist, even when the
                // index step was skipped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores it by enum name, and shows
     * the message only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Persist the repeat mode

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                // commit writes synchronously, so the value is on disk before the toast shows.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            Radio184986.this.showToast(message);
        }
    }

    /**
     * A null URL is never new. For example, after a null lookup result for URL U, lastBadHtml is U
     * and U is not new; after a success lastBadHtml is empty and every non-null URL is new again.
     */
    private boolean isNewBadHtml(String url) {

        return (url != null) && !url.equals(lastBadHtml);
    }

    private boolean hasPhoneService() {

        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
        // false.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the pending request and asks the user to allow writing system settings. OK opens the
     * system page for this package with request code 50, and any other answer or a cancel clears
     * the pending values.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {

        pendingType = type;
        pendingPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI makes the settings page open for this app.
                    intent.setData(Uri.parse("package:com.mivorio.dev628627.app651385"));
                    startActivityForResult(intent, 50);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    Radio184986.this.pendingType = -1;
                    Radio184986.this.pendingPosition = -1;
                    break;
                }
                default: {
                    Radio184986.this.pendingType = -1;
                    Radio184986.this.pendingPosition = -1;
                    break;
                }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Radio184986.this.pendingType = -1;
                Radio184986.this.pendingPosition = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The second step of the sound request. The pending values are stored first so the permission
     * callbacks can find the item again. Without storage permission it either shows a rationale
     * dialog or requests directly, using the type as request code; with permission it maps 1, 2
     * and 3 to the RingtoneManager types and clears the pending values.
     */
    private void setSoundWithPermission(int type, int position) {

        pendingType = type;
        pendingPosition = position;

        // Check if storage write permission is granted
        if (ContextCompat.checkSelfPermission(Radio184986.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // If permission not granted get it (also check if the user should be provided some context for why access is needed)
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The request code is pendingType at the moment of the click, which
                            // onRequestPermissionsResult maps back to a sound type.
                            ActivityCompat.requestPermissions(Radio184986.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                Radio184986.this.pendingType);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            Radio184986.this.pendingType = -1;
                            Radio184986.this.pendingPosition = -1;
                            break;
                        }
                        default: {
                            Radio184986.this.pendingType = -1;
                            Radio184986.this.pendingPosition = -1;
                            break;
                        }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio184986.this.pendingType = -1;
                        Radio184986.this.pendingPosition = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else {
            // Permission has already been granted
            switch (type) {
            case 1: {
                setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                // Do nothing
                break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException, and the shown callers pass only these three.
     */
    private String soundTypeName(int type) {

        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * For example, title Song, artist A, no album and year 1999 gives "Song (A, 1999)", followed
     * by a space and the URL when the item shows it. An item without a title gives its URL alone.
     * A non-empty result is wrapped in the listening_to string, and an empty one is returned empty
     * so callers can fall back.
     */
    private String describeItem(AudioItem audioItem) {

        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                boolean trackInfoFound = false;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfoFound = true;
                    shareText += title + " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }
                if (!trackInfoFound) {
                    shareText += title;
                }
                if (audioItem.showsUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.url;
                }
            }
            else {
                if ((audioItem.url != null) && (audioItem.url.length() > 0)) {
                    shareText += audioItem.url;
                }
            }
        }
        return (shareText.length() > 0) ? getString(R.string.listening_to, shareText) : shareText;
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, which may be the same
     * object, and stores it by enum name where getPlaylistMode reads it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
            }
        }

        // Persist the shuffle mode

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            Radio184986.this.showToast(message);
        }
    }

    private void savePlaybackPosition() {

        // Save the list position and the player state

        if (layoutManager != null) {
            // The first fully visible row; -1, when no row is fully visible, is saved as 0.
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == -1) {
                visibleIndex = 0;
            }

            // getPreferences(0) is this activity's private preference file, separate from the
            // PREFS_NAME file used for shuffle and repeat.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_POSITION_X, visibleIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The adapter is created once with this activity as all three listeners, and later calls only
     * swap its playlist; the saved row index is scrolled to each time.
     */
    private void refreshTrackList() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio184986));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int visibleIndex = prefs.getInt(SAVED_POSITION_X, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(visibleIndex);
                }
            }

            // Start playing first item

            if (autoPlayFirst && (playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistsAreSame = playlist.isSameAs(servicePlaylist);
                // Starts the first track only when the service is stopped, or is paused on a
                // different playlist. The flag is cleared either way, so this runs once.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    private void setTimeText(String text) {

        // The label is looked up on first use; a layout without it makes this a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then takes the item from the adapter; nothing is sent unless both
     * the item and the service exist.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) ((PlaylistAdapter)adapter).getItem(index) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev628627.app651385.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes updateNowPlaying write the title again, since it only sets
            // the title when titleView is null.
            titleView = null;
            // If the service is not bound yet, it is bound with the same intent and
            // updateNowPlaying runs from onServiceConnected.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * The text is also kept in statusText, which is saved in the bundle and compared with the
     * no-track string by the receiver.
     */
    private void setTitleText(String text) {

        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the text of the visible one instead
     * of queueing another toast.
     */
    private void showToast(String message) {

        if ((message != null) && (message.length() > 0)) {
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
     * A textColor of -1 takes the accent of the toolbar theme when that attribute resolves, and
     * otherwise keeps the previous controlColor. The play, pause and stop icons are tinted with
     * SRC_IN, which keeps each icon's shape and takes the color, and the title and time get it as
     * text color.
     */
    private void applyThemeColors(int textColor) {

        if (textColor == -1) {
            int themeResource = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                controlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResource));
            }
        }
        else {
            controlColor = textColor;
        }

        toolbarColor = controlColor;
        int themeResource = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            // toolbarColor defaults to controlColor and is replaced by the theme accent, with
            // controlColor passed as the fallback.
            toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResource), controlColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks that external storage is mounted, that the index is valid, that the item is not a
     * live stream, and that a ringtone is asked for only on a device with phone service, then
     * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setItemAsSound(int index, int soundType) {

        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(Radio184986.this,
                            getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Radio184986.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Radio184986.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_TYPE", soundType);
                        Radio184986.this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(Radio184986.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio184986.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio184986.this,
                getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {

        // Before API 23 apps do not need the runtime write-settings grant, so the check returns
        // true there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * Acts only when the service plays this playlist. The title is set only when titleView is
     * null, the time comes from the service position with -1 shown as 0:00, and the one-second
     * position loop starts when the service is playing.
     */
    private void updateNowPlaying() {

        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setTitleText(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(positionUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {

        // Playing counts only for this screen's playlist. Play and pause swap visibility, so one
        // of the two is visible whenever both views exist.
        playing = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from the live-stream listener; the fields are cleared at once and the dialog change
     * is posted to the main thread.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            final AudioItem finalItem = item;
            final ShoutcastInfo finalInfo = info;
            handler.post(
                new Runnable() {

                    public final void run() {

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        // The info counts as present unless it is the object returned by
                        // ShoutcastInfo.empty(), compared by reference.
                        if ((finalInfo != null) && (finalInfo != ShoutcastInfo.empty())) {
                            // There was ICYinfo to display
                            String lineSeparator = System.getProperty("line.separator");
                            // A non-empty song title is added below the item title after two line
                            // separators.
                            if (finalInfo.getSongTitle().length() > 0) {
                                trackInfoTitle = finalItem.title + lineSeparator + lineSeparator + finalInfo.getSongTitle();
                            }
                            else {
                                trackInfoTitle = finalItem.title;
                            }
                            // Five lines: online or offline from online being non-zero, current
                            // and unique listeners, peak, maximum and bitrate.
                            trackInfoShoutcast =
                                ((finalInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
                                    + getString(R.string.metadata_current_listeners, finalInfo.currentListeners, finalInfo.uniqueListeners) + lineSeparator
                                    + getString(R.string.metadata_peak_listeners, finalInfo.peakListeners) + lineSeparator
                                    + getString(R.string.metadata_max_listeners, finalInfo.maxListeners) + lineSeparator
                                    + getString(R.string.metadata_bitrate, finalInfo.bitrate));
                        }
                        else {
                            trackInfoTitle = finalItem.title;
                            trackInfoShoutcast = "";
                        }
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = finalItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        // The listener sets lastBadHtml before this runs: after a null result it
                        // equals the URL, so the Invalid event is logged; after a success it is
                        // empty, so the Valid event is logged.
                        if (isNewBadHtml(finalItem.url)) {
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
     * The stored mode wins, and valueOf throws for a stored name that is not a ShuffleMode
     * constant; without one the mode comes from the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode mode = null;
        String savedMode = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(PREFS_PLAYLIST_MODE, null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Builds an empty template playlist with this screen's folder and modes, hands it to the
     * manager through its static setter, and sends the four resource array ids and the JSON file
     * name. The receiver's EXPANDED and ERROR branches hide the spinner shown here.
     */
    private void expandPlaylist() {

        Intent intent =
            new Intent("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio184986_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio184986/radio_playlist_651385_628627_184986";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio184986_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID", R.array.Radio184986_track_files);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio184986_track_titles);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio184986_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio184986_track_types);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", "Radio184986_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Asks the manager to load the JSON file; maxAge is passed through in milliseconds.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent =
            new Intent("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.action.LOAD",
                null, Radio184986.this, Radio184986_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", "Radio184986_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is set on the manager before the service starts, so the SAVE request writes the
     * list this screen holds.
     */
    private void savePlaylist() {

        Intent intent =
            new Intent("com.mivorio.dev628627.app651385.Radio184986.PlaylistManager.action.SAVE",
                null, Radio184986.this, Radio184986_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", "Radio184986_playlist.json");
        Radio184986_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before the menu exists the request is only remembered in progressPending, which
     * onCreateOptionsMenu acts on and the bundle preserves.
     */
    private void showRefreshSpinner() {

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Clears any remembered request even when the menu item is missing.
     */
    private void hideRefreshSpinner() {

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    // endregion

    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys in the PREFS_NAME preference file; both modes are stored by enum name.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static final String PREFS_NAME = "com.mivorio.dev628627.app651385.AudioActivity";
    /**
     * PLAYER_STATE and CURRENT_TRACK are written by savePlaybackPosition into the activity's own
     * preference file.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle key for the title text, the only public key here.
     */
    public static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Key for the first fully visible row, written by savePlaybackPosition and read by
     * refreshTrackList.
     */
    private static final String SAVED_POSITION_X = "listIndex";

    /**
     * Managed dialog ids passed to showDialog, removeDialog and the dialog callbacks.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Constant for menu

    private static final int GROUP_PLAY_ITEM = 14;
    private static final int GROUP_RESUME_ITEM = 15;
    private static final int GROUP_PAUSE_ITEM = 16;
    private static final int GROUP_RESET_ITEM = 18;
    private static final int GROUP_STOP_ITEM = 17;

    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD_ONLY = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * The ringtone, notification and alarm group ids are 1, 2 and 3, the same codes used for the
     * sound requests.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;

    /**
     * 24 * 60 * 60 * 1000L = 86,400,000 milliseconds, one day, the same age onCreate computes
     * inline.
     */
    private static final long DEFAULT_PLAYLIST_REFRESH_MILLISECS = 24 * 60 * 60 * 1000L;
}
