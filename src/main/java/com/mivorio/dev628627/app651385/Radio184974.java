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
 * Registered as the adapter's row click and row context-menu listener as well as the click
 * listener of the control buttons, so list taps, long presses and control taps all end up in the
 * handlers below.
 */
public class Radio184974 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private String statusText;

    private TextView trackTitleView;
    private TextView timeCurrentView;

    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;

    /**
     * True while the track info dialog is on screen; its OK and cancel handlers clear it. It is
     * saved across recreation, and when it is set onCreate loads the saved playlist with no age
     * limit.
     */
    boolean showingTrackInfo;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Playlist playlist;

    private int toolbarTextColor = -536870913;
    private int resolvedToolbarColor = -536870913;

    /**
     * Holds the URL whose remote stream info request last failed. isNewTrackInfoUrl treats that
     * URL as not new, so asking again for the same station shows empty stream info at once instead
     * of starting another request. It is saved under LAST_BAD_7_HTML.
     */
    volatile String lastBadTrackInfoUrl;
    /**
     * Set from the context menu before the progress dialog is shown and cleared when the fetch
     * ends, fails or is cancelled. onSaveInstanceState stores it, and a non-null value after
     * recreation tells onCreate a fetch was in progress.
     */
    AudioItem trackInfoItem;  // Whose info we're getting
    /**
     * The running info task; the progress dialog's cancel handler and onDestroy cancel it through
     * this reference.
     */
    Cancellable trackInfoTask;

    /**
     * Sound type waiting for a permission (RINGTONE, NOTIFICATIONSOUND or ALARMSOUND), or -1 for
     * none. The same value serves as the runtime permission request code, so
     * onRequestPermissionsResult can tell which sound to set.
     */
    private int pendingType = -1;
    /**
     * List position of the track waiting to be set as a sound, or -1; it is read only together
     * with pendingType, and both are reset to -1 after each attempt, cancel or denial.
     */
    private int pendingTrackIndex = -1;

    /**
     * These flags decide both which context menu items onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; as initialised only sharing is offered.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareInToolbar = false;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks a bind request made but
     * not yet undone, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private CacheRefreshTask cacheTask;

    /**
     * Whether the options menu keeps its refresh item; it is true for expandable playlists and
     * survives recreation through NEED_REFRESH_ACTION.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Records that the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * When true, the first track is played once the service connects or the list view is
     * refreshed; onCreate resets it to false.
     */
    private boolean pendingAutoPlay;

    /**
     * Alternates on each blinker tick; the tick shows the time view when it is true and hides it
     * when false.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper; task
     * callbacks use it to reach the dialogs and fields from the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display as read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Replaced in each onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reset to null when the cache service disconnects.
     */
    private CacheDownloadHelper pendingCacheHolder;
    /**
     * One Toast is reused by showToast, so quick repeated mode changes replace the text on screen
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * The class names that count as parents of this screen come from the activity_000_classes
     * string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Name passed to AudioCacheService.switchCache when the cache service connects, so this
     * screen's cache entries are kept in their own file.
     */
    private static final String CACHE_FILE = "Radio184974_cache.dat";

    /**
     * Keys in the shared "AudioActivity" preferences; each stores the name() of a ShuffleMode or
     * RepeatMode constant.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * -1 until onCreate resolves the app theme; the theme is used to look up the app name for
     * share text.
     */
    int appTheme = -1;

    // Keys for saveInstanceState
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Key for the AudioItem whose info was being fetched; only its presence in the bundle marks a
     * fetch that was in progress.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Key that keeps progressWhenReady across recreation, so a refresh animation asked for before
     * the menu existed still starts afterwards.
     */
    private static final String START_PROGRESS_ANIM = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Context menu group of the "track info" item; it lies apart from the sound groups 1 to 4 and
     * the groups 11 to 19 that onContextItemSelected also handles.
     */
    private static final int GET_TRACK_INFO = 6;

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static final int TRACK_INFO = 2;  // showDialog(TRACK_INFO)
    /**
     * Dialog id of the indeterminate "getting track info" dialog. Dialog ids and menu group ids
     * are separate number spaces, so TRACK_INFO sharing the value 2 with NOTIFICATIONSOUND does
     * not clash.
     */
    private static final int GETTINGTRACKINFO = 3;

    private int toolbarColor;

    // Context menu groups, also used as permission request codes
    private static final int RINGTONE = 1;
    private static final int NOTIFICATIONSOUND = 2;
    private static final int ALARMSOUND = 3;
    private static final int SHARE = 4;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it, and it lies
     * outside the 1 to 4 range used as permission request codes.
     */
    private static final int SETTINGS_PERMISSION = 50;

    /**
     * With -1 the text color becomes the accent of the toolbar theme when that theme attribute
     * resolves, otherwise the previous toolbarTextColor stays. Any other value is used as given.
     * The chosen color then tints the play, pause and stop icons and colors the title and time
     * text; views missing from the layout are skipped.
     */
    private void applyToolbarColor(int textColor) {
        // Apply background colors
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }

        } else {

            toolbarTextColor = textColor;  // Replace text color with ours
        }

        resolvedToolbarColor = toolbarTextColor;  // Default

        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        // resolvedToolbarColor takes the theme accent when the theme resolves and falls back to
        // the text color chosen above.
        if (toolbarThemeId != 0) {
            resolvedToolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), resolvedToolbarColor);
        }

        // Apply text colors
        ImageView image = (ImageView) findViewById(R.id.play);

        if (image != null) {
            // SRC_IN keeps each icon's shape, taken from its alpha, while replacing its color with
            // the toolbar text color.
            image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);

        if (image != null) {
            image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        image = (ImageView) findViewById(R.id.stop);

        if (image != null) {
            image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * A bgColor of -1 leaves the controls background as it is; textColor is passed on unchanged,
     * so -1 there means the theme accent.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout wrapper = (LinearLayout) findViewById(R.id.music_controls);

            if (wrapper != null) {
                wrapper.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Makes the position current in the local playlist, then hands the playlist to the service and
     * sends its play action with TRACK_INDEX. With no adapter item at that position it returns
     * after moving the index, and with no service it only moves the index.
     */
    private void playTrack(final int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev628627.app651385.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the cached title view makes updateNowPlaying look it up again and write the
            // new track's title, since it sets the title only when the view reference is null.
            trackTitleView = null;

            // Without a binding the play intent itself is used to bind; the title and time are
            // then refreshed from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);

            } else {
                updateNowPlaying();
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position >= 0) {
            playTrack(position);
            Analytics.logEvent("Radio", "Play", "Radio184974");
        }
    }

    /**
     * Dispatches on the view id; each control branch returns, so only one action runs per click.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Resumes at the playlist's current index, or 0 when there is no playlist; the
                // service is given whatever playlist this screen holds, null included.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev628627.app651385.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 3);
                startService(intent);

                Analytics.logEvent("Radio", "Play", "Radio184974");
            }

            return;
        }

        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }

            return;
        }

        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            return;
        }

        if (id == R.id.prev) {
            // When the service is playing this playlist the step is done by the service. Otherwise
            // only the local current index moves and the rows are redrawn, without starting
            // playback; with no playlist an error toast is shown.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                startService(intent);

            } else if (playlist != null) {
                playlist.previous();  // Change current track and update screen

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;
        }

        if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);

            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);  // Change current track and update screen

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;
        }

        if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SHUFFLE and SEQUENTIAL; getPlaylistMode reads the saved
            // preference first, so the toggle follows the stored mode rather than only the local
            // playlist.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            return;
        }

        if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
            // counts as OFF, so the first tap then selects ONE_TRACK, and setRepeatMode skips the
            // playlist update when there is none.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item stays in the menu only when shareInToolbar is set; it is then pinned to
        // the toolbar with the share icon, otherwise it is removed.
        if (shareInToolbar) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and its reference is stored so
        // the animation helpers can swap its action view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // startRefreshAnimation finds the item now and clears progressWhenReady, finishing an
            // animation asked for before the menu existed.
            if (progressWhenReady) {  // Expanding the playlist
                startRefreshAnimation();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio184974_activity_title);  // Show the custom title

        // The controls ViewStub is pointed at the radio_controls layout and inflated; with NO_ID
        // the inflated view keeps the id of its own layout root.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up once and sends its clicks to onClick; a control missing from
        // the layout is left unwired.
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
        // setHasFixedSize tells RecyclerView that adapter content changes do not alter its own
        // size, so it can skip a full relayout of itself on each change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTheme == -1) {
            appTheme = AppInfo.getThemeId(this);
        }

        // Restore trackInfoItem if we're in the middle of getting track info.
        boolean gettingTrackInfo = false;

        // Restores the track info fields, the last failed URL, the title text and the refresh
        // flags that onSaveInstanceState stored.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadTrackInfoUrl = savedInstanceState.getString(LAST_BAD_7_HTML);

            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);

            // A restored title is shown at once, before the service reports its state.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_ANIM);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        pendingAutoPlay = false;

        // A new load or expand starts only when the manager is not already busy with one;
        // otherwise this screen waits for that operation's broadcast.
        if (!Radio184974_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file arrays; only an expandable
            // list goes through the manager and gets a refresh action.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio184974_track_types, R.array.Radio184974_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;  // Create refresh action button
                // A max age of 0 takes the saved playlist whatever its age while track info is
                // showing or being fetched. Otherwise a saved playlist is reused unless it is older
                // than 86400000 ms (24 × 60 × 60 × 1000, one day).
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);  // Always reload if showing or getting track info

            } else {
                // A list that is not expandable is built directly from the four resource arrays;
                // the folder is the asset folder later used for asset track info and for setting
                // sounds.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio184974/radio_playlist_651385_628627_184974";
                builder = builder.withTracks(this, R.array.Radio184974_track_files, R.array.Radio184974_track_titles, R.array.Radio184974_track_descriptions, R.array.Radio184974_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }

        } else {  // Already loading or expanding playlist
            // While the manager is busy, the flags are recomputed only on a fresh start, because a
            // saved bundle already carried them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio184974_track_types, R.array.Radio184974_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand in progress shows the refresh animation; if the menu is not built yet,
            // progressWhenReady keeps the request.
            if (Radio184974_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allows volume keys to control audio volume when the app is on screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads an ad banner into the content ad layout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarColor(-1);  // Reset to default color
    }

    /**
     * Only expandable lists are reloaded: an EXPANDED status from the manager runs another expand,
     * and SAVED reloads the file, treating it as stale after one day. Other statuses change
     * nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Radio184974_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The visible list position, playback state and current track are written before the screen
     * leaves the foreground, so refreshPlaylistView can scroll back to them later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * The play mode preference is reread, the service is bound, receivers are registered and the
     * title and time are refreshed on each start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The serviceBinding flag stops a second bindService call while one is still pending. Both
        // flags are cleared only in onStop, which unbinds a requested bind even if it never
        // connected, so such a bind keeps this block from running again until the activity stops.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev628627.app651385.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 3);
            // See playlistConnection.onServiceConnected().
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // A receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so each start registers each receiver once.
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev628627.app651385.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // This does nothing until the service is bound and playing this playlist; binding later
        // calls it again from onServiceConnected.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved unless the manager is already saving or expanding; an expand is
        // started with SAVE_AFTER_EXPANDING set.
        if (playlistExpandable && !Radio184974_PlaylistManager.isSavingOrExpanding(this)) {  // Save manifest before stopping
            savePlaylist();
        }

        // A running cache refresh task is cancelled and dropped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);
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

        // The blink and the position updates start again from onServiceConnected and
        // updateNowPlaying when the activity returns.
        if (blinker != null) {
            blinker.stop();
        }

        // progressUpdater posts itself on either the time view or the seek bar, so its callbacks
        // are removed from both. The time view is made visible again in case the blinker left it
        // hidden.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // These cached views are looked up again later: the title view by setTrackTitle and the
        // seek bar by the Stopped state handler.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Builds the managed dialogs; their contents are filled in onPrepareDialog each time
     * showDialog is called.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo so the dialog is not shown
                        // again after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case GETTINGTRACKINFO:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                dialog = gettingTrackInfoDialog;
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);

                // Cancelling stops the running task and calls removeDialog so the next showDialog
                // builds a fresh dialog; when no task is stored, only the dialog's own cancel
                // takes place.
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTINGTRACKINFO);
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int itemId = item.getItemId();

        switch (itemId) {
            // Share text comes from the service when it is active: "listening to" with its track
            // title unless the title is empty or equals no_track, followed by the current item's
            // URL when that item shows URLs. Without an active service the playlist's current item
            // is described. If both give nothing, the app name is used.
            case R.id.share:
                String trackName = "";
                String nowPlayingText = "";

                if (audioService != null && audioService.isActive()) {
                    trackName = audioService.getTrackTitle();

                    if (trackName != null && trackName.length() > 0 && !(trackName.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.showsUrl()) {
                        if (nowPlayingText.length() > 0) {
                            // A space goes in only when title text precedes the URL, so a URL
                            // alone has no leading space.
                            nowPlayingText += " ";  // Add space before URL
                        }

                        nowPlayingText += currentItem.url;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    String appName = AppInfo.getAppName(this, appTheme);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }

                final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sharingIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // The visible position is saved first so refreshPlaylistView can scroll back to it
                // once the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();

                Analytics.logEvent("Radio", "Refresh", "Radio184974");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            case R.id.shuffle_mode_on:
                // Shuffle and repeat items change the mode without a toast; the shuffle items are
                // still passed on to the superclass because handled is false.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);  // No Toast
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);  // No Toast
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled here only when there is a playlist; without one they go
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);  // No toast
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);  // No toast
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);  // No toast
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
        }

        // Items not handled above, or marked unhandled on purpose, fall through to the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs before each display of a managed dialog: for TRACK_INFO it fills the fields, and for
     * GETTINGTRACKINFO it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or missing title is replaced by the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);

                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View title;
                View line;
                title = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, stream info and description each have a heading, a divider
                // line and a text view; all three are shown only when the value is non-empty,
                // otherwise all are GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (title != null) title.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (title != null) title.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                title = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (title != null) title.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (title != null) title.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                title = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (title != null) title.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (title != null) title.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                title = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (title != null) title.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (title != null) title.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                title = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (title != null) title.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted because the dialog is not laid out yet while it is
                        // being prepared; it restores the position saved before recreation, or 0
                        // for new info.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (title != null) title.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }

        } else if (id == GETTINGTRACKINFO) {
            // The item is copied into a final local because the callbacks run later, after
            // trackInfoItem has been cleared.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // Live streams ask the remote server for stream info unless this URL failed
                // before, in which case empty info is shown at once; success and failure both end
                // in showTrackInfo.
                if (item.stream.isLive()) {
                    if (isNewTrackInfoUrl(item.url)) {
                        trackInfoItem = item;
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new TrackInfoListener<ShoutcastInfo>() {
                            @Override
                            public void onResult(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(item, shoutcastInfo);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // The failing URL is recorded before showing, so the analytics in
                                // showTrackInfo label this attempt as invalid and later requests
                                // skip the network.
                                lastBadTrackInfoUrl = item.url;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        });
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});

                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }

                } else {
                    // Files that are not live read tag info; the callback posts to the handler,
                    // clears the task state and shows the info dialog with the item's description
                    // and no stream info.
                    trackInfoItem = item;

                    TrackInfoListener<TrackInfo> callback = new TrackInfoListener<TrackInfo>() {
                        @Override
                        public void onResult(final TrackInfo result) {
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTINGTRACKINFO);

                                        // A null result leaves title, album, artist and year from
                                        // the previous display in place.
                                        if (result != null) {
                                            trackInfoTitle = result.title;
                                            trackInfoAlbum = result.album;
                                            trackInfoArtist = result.artist;
                                            trackInfoYear = result.year;
                                        }

                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(String url, int errorCode) {
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTINGTRACKINFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened from the playlist folder: url "a.mp3" in folder "F"
                    // opens "F/a.mp3". With no playlist the fixed asset folder is used, and an
                    // empty folder leaves the name as it is.
                    if (item.isAsset()) {
                        AssetTrackInfoTask asyncTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = asyncTask;

                        try {
                            String fileName = item.url;
                            String folder = playlist != null ? playlist.folder : "Radio184974/radio_playlist_651385_628627_184974";

                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            // openFd throws an IOException when the asset cannot be opened as a
                            // file descriptor, which the catch below turns into a dismissed
                            // dialog.
                            asyncTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});

                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTINGTRACKINFO);
                                    }
                                });
                            }
                        }

                    } else {
                        // Items outside the assets have their info read from the URL by
                        // RemoteInfoTask.
                        RemoteInfoTask asyncTask = new RemoteInfoTask(callback);
                        trackInfoTask = asyncTask;
                        asyncTask.execute(new String[]{item.url});
                    }
                }

            } else {
                // Without an item the progress dialog is removed in a posted runnable, which runs
                // after the current showDialog call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTINGTRACKINFO);
                        }
                    });
                }

                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * A null URL never counts as new, and neither does the URL that failed last; for example,
     * after "u" fails, asking for "u" again returns false.
     */
    private boolean isNewTrackInfoUrl(String url) {
        return url != null && !url.equals(lastBadTrackInfoUrl);
    }

    /**
     * Task state is cleared at once, while the dialog swap and field updates are posted to the
     * handler so they run on its thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTINGTRACKINFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);

                    // The analytics label depends on whether the URL is the one that failed;
                    // onError records it before calling here, so failed fetches are labelled
                    // invalid.
                    if (isNewTrackInfoUrl(item.url)) {
                        Analytics.trackEvent("Radio", "Show Track Info", "Valid 7.html");

                    } else {
                        Analytics.trackEvent("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    // Fills the track info fields from the item and its stream status.
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        // The comparison is by reference, so only the exact object returned by empty() is treated
        // as having no stream info.
        if (info != null && info != ShoutcastInfo.empty()) {
            // The platform line separator puts each part on its own line.
            String lineSeparator = System.getProperty("line.separator");

            // A non-empty song title goes below the item title after a blank line, for example
            // "Station", then an empty line, then "Song".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();

            } else {
                trackInfoTitle = item.title;
            }

            // Five lines: online or offline from a non-zero online value, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();

        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // A stream has no tag data here, so artist, album and year are blanked rather than left
        // from an earlier track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The mode goes to the service, the local playlist and the shared preferences as its enum
     * name; commit writes synchronously. A toast appears only for a non-empty message, and menu
     * selections pass null.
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
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both the local playlist and the service's playlist get the mode, because the service may
     * hold a different playlist object; the mode name is stored so getPlaylistMode finds it later.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist activePlaylist = null;

        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The reused toast is created on first use with empty text, then its text is replaced and it
     * is shown again; null or empty messages show nothing.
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
     * The saved preference wins; it must hold a ShuffleMode name, because valueOf throws
     * otherwise, and setPlaylistMode writes only name(). Without a saved value the local
     * playlist's mode is used, then the service's, and SEQUENTIAL as the last default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", MODE_PRIVATE).getString(PLAYLIST_MODE, null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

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

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no menu at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Each item uses its action as the group id and the row position as the item id, which
            // onContextItemSelected decodes.
            menu.add(GET_TRACK_INFO, position, ContextMenu.NONE, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled) {
            // Ringtones only make sense with telephony
            if (hasTelephony()) {
                // The ringtone item is added only when the device reports a phone type.
                menu.add(RINGTONE, position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationMenuEnabled) {
            menu.add(NOTIFICATIONSOUND, position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(ALARMSOUND, position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(SHARE, position, ContextMenu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every context menu item uses the list position as its item id and the action as its
        // group id, as set up in onCreateTrackContextMenu. An id of -1 means there is no row
        // position, so the item goes to the superclass.
        int position = item.getItemId();
        boolean handled = true;
        AudioItem audioItem;

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Each action acts only while its menu flag is on, so a flag turned off after the menu was
        // built blocks the action.
        switch (item.getGroupId()) {  // Menu group
            case RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Write settings must be allowed before the storage permission step;
                    // requestSettingsPermission records the choice and resumes through
                    // onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE, position);

                    } else {
                        requestSettingsPermission(RINGTONE, position);
                    }
                }

                break;

            case NOTIFICATIONSOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATIONSOUND, position);

                    } else {
                        requestSettingsPermission(NOTIFICATIONSOUND, position);
                    }
                }

                break;

            case ALARMSOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARMSOUND, position);

                    } else {
                        requestSettingsPermission(ALARMSOUND, position);
                    }
                }

                break;

            case SHARE:
                // The shared text describes the long-pressed row rather than the track now
                // playing, falling back to the app name when the item has nothing to describe.
                if (shareMenuEnabled) {
                    Intent sharingIntent = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0) {
                                String appName = AppInfo.getAppName(this, appTheme);
                                nowPlayingText = getString(R.string.listening_to, appName);
                            }

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }

                break;

            case GET_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioItem.stream.isLive();

                        // Storing the item before showDialog lets onPrepareDialog pick it up and
                        // start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(GETTINGTRACKINFO);
                    }
                }

                break;

            case 11:  // Download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    // Only items that are downloadable and not live are downloaded; a bound cache
                    // service is called directly, otherwise an intent starts the service with the
                    // URL and autoplay flag.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true);

                        } else {
                            Intent intent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        Analytics.logEvent("Radio", "Play", "Radio184974");
                    }
                }

                break;

            case 12:  // Download only
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, false);

                        } else {
                            Intent intent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            case 13:  // Cancel download
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }

                break;

            case 14:
                playTrack(position);
                Analytics.logEvent("Radio", "Play", "Radio184974");
                break;

            case 15:
                playTrack(position);
                Analytics.logEvent("Radio", "Play", "Radio184974");
                break;

            case 16:  // Pause
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case 17:  // Stop
                if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case 18:  // Restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;

                    // For the current track the service is reset and the cached progress zeroed;
                    // for any other row only the cached progress is zeroed, and only when the
                    // cache service is bound. The rows are redrawn when something changed.
                    if ((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        refreshList = true;

                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refreshList = true;
                        }
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case 19:  // Delete cached file
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent carries the URL to the service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);

                        } else {
                            Intent intent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * This builds "Title (Artist, Album, Year)" with empty parts left out, then the uri if the
     * item shows it. For example, title "Song", artist "A", year "2001" and no album give "Song
     * (A, 2001)". With no title, the uri alone is used, or "" if there is none. A non-empty
     * result is wrapped in the listening_to text; with nothing to describe, the result is "".
     */
    private String buildNowPlayingText(AudioItem currentItem) {

        String itemName = "";

        if (currentItem != null) {
            itemName = currentItem.title;

            if (itemName == null || itemName.length() <= 0) {
                if (currentItem.url != null && currentItem.url.length() > 0) {
                    itemName = currentItem.url;

                } else {
                    itemName = "";
                }

            } else {
                String artistName = currentItem.artist;
                String albumName = currentItem.album;
                String yearName = currentItem.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = yearName != null && yearName.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    itemName += " (";

                    if (hasArtist) {
                        itemName += artistName;

                        if (hasAlbum) {
                            itemName += ", " + albumName;
                        }

                        if (hasYear) {
                            itemName += ", " + yearName;
                        }

                    } else {  // No artist
                        if (hasAlbum) {
                            itemName += albumName;

                            if (hasYear) {
                                itemName += ", " + yearName;
                            }

                        } else {  // No album
                            if (hasYear) {
                                itemName += yearName;
                            }
                        }
                    }

                    itemName += ")";
                }

                if (currentItem.showsUrl()) {
                    if (itemName.length() > 0) {
                        itemName += " ";
                    }

                    itemName += currentItem.url;
                }
            }
        }

        return itemName.length() > 0 ? getString(R.string.listening_to, itemName) : "";
    }

    /**
     * Before Android M apps could write system settings without asking, so the check returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Records the pending choice and asks for confirmation; OK opens the system screen for this
     * package's write-settings permission, whose result comes back to onActivityResult under
     * SETTINGS_PERMISSION.
     */
    private void requestSettingsPermission(int soundType, int position) {
        pendingType = soundType;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onSelect = new DialogInterface.OnClickListener() {
            @Override  // DialogInterface
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:  // OK
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev628627.app651385"));
                        startActivityForResult(intent, SETTINGS_PERMISSION);
                        break;

                    // Cancel, or any button other than OK, drops the pending choice.
                    case DialogInterface.BUTTON_NEGATIVE:  // Cancel
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override  // DialogInterface
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, onSelect, onCancel);
    }

    // Returns from the write settings screen.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return the permission is checked again; when granted, the pending sound moves on to
        // the storage step, and when refused, the pending choice is dropped.
        if (requestCode == SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingType, pendingTrackIndex);
                }

            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When storage is already granted the sound is set at once. Otherwise the sound type becomes
     * the permission request code, with an explanation dialog first when the system asks for one,
     * and onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(int soundType, int position) {
        pendingType = soundType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission; onRequestPermissionsResult() gets the result.
                String explanation = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onSelect = new DialogInterface.OnClickListener() {
                    @Override  // DialogInterface
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:  // OK
                                // The listener runs later, so it reads the pending field rather
                                // than the parameter.
                                ActivityCompat.requestPermissions(Radio184974.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:  // Cancel
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override  // DialogInterface
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(explanation, onSelect, onCancel);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }

        } else {
            switch (soundType) {
                case RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATIONSOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARMSOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The pending choice is cleared once the sound request has been made.
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A grant sets the matching sound for the pending row; a denial, or an empty result array from
     * a cancelled request, does nothing. The pending choice is cleared in every case, the default
     * branch included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case NOTIFICATIONSOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case ALARMSOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = -1;
        pendingTrackIndex = -1;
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Everything needed to rebuild the track info dialog and the refresh state is stored; the
     * scroll position is read from the dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }

        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadTrackInfoUrl);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // Save scroll position, if displayed.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // The field is updated as well as the bundle, so a prepare without recreation also
                // restores this position.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_ANIM, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    // Stop track info task, if any.
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // The item and service references are dropped with the activity.
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Shared by onStart and playTrack for binding; onStop unbinds it.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceReference; the result is checked for
            // null before the service is used below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();

            // A paused service that plays this playlist makes the elapsed time blink again after
            // reconnecting.
            if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service already holds a non-empty list equal to this one, its instance
                // is adopted so both share the same current index and state. A service without
                // tracks is given this screen's list instead. A different non-empty list is left
                // playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Take over the service's copy of this playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay starts the first track once the service is known.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Compares playlists with isSameAs only, so it is true while this playlist is loaded in the
     * service, whether it is playing, paused or stopped.
     */
    private boolean isServicePlayingPlaylist() {
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                return true;
            }
        }

        return false;
    }

    // Remembers the list position, player state and current track.
    private void savePlaylistPosition() {
        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is stored; -1, when no row is fully visible, is saved as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (listIndex == -1) {
            listIndex = 0;
        }

        // getPreferences is private to this activity; refreshPlaylistView reads listIndex back
        // from it.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId = -1;

        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    private void setTrackTitle(String trackTitle) {
        // The text is kept in statusText so onSaveInstanceState can restore it and the Stopped
        // handling can compare against no_track.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    // Carries the service's current track and state over to the given playlist and hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist list = audioService.getPlaylist();

            if (list != null) {
                Playlist.ensureLoaded();

                // When the service's list equals the old playlist, only the playback state is
                // copied. When it is neither equal to the old list nor the same as the new one,
                // nothing is handed to the service.
                if (!list.isEqualTo(playlist)) {
                    if (!list.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = list.getCurrentIndex();

                    // The service list's current index is trusted only when it points at the
                    // service's current item. Otherwise the item is looked up in the new list,
                    // first as an item, then by URL; for example, an item missing from the new
                    // list but with a matching URL still finds its row.
                    if (index == -1 || !AudioItem.isSame(list.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }

                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid in the new list, such as -1, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The new list is handed over even when the service had no list before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager's broadcasts while the activity is started: a loaded or expanded list
     * replaces the local one, a missing or stale file starts an expand, and an expand error stops
     * the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newList;

            if ("com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service counts as playing this list when it has no list at all or holds the
                // same one; only then is the whole new list handed to it below.
                boolean playlistWasPlaying = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        playlistWasPlaying = true;
                    }
                }

                // Repeat is reset to OFF on each load, while shuffle comes from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                newList = Radio184974_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;  // Preserve these settings
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded list is written back through the manager after the view is
                    // refreshed.
                    savePlaylist();

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);  // Replace entire playlist
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A paused service playing this list makes the time view blink again.
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager sends this when the saved file is missing or older than the
                // requested age, so the list is rebuilt by expanding.
                expandPlaylist();

            } else if ("com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the loaded case without saving, since the expand was started with
                // SAVE_AFTER_EXPANDING, and it ends the refresh animation.
                boolean playlistWasPlaying = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        playlistWasPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                newList = Radio184974_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen; the status extra must be a
                // PlaylistStatus name because valueOf throws otherwise.
                String statusString = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds a playlist with folder and modes but no tracks and publishes it through the manager's
     * static setter before starting the service; the resource array ids in the intent supply the
     * tracks, and the manager is asked to save the result as Radio184974_playlist.json.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio184974_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio184974/radio_playlist_651385_628627_184974";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();

        Playlist currentPlaylist = builder.build();

        Radio184974_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID", R.array.Radio184974_track_files);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio184974_track_titles);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio184974_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio184974_track_types);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", "Radio184974_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation shows until PLAYLIST_EXPANDED or an expand error arrives.
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as its click and menu listener; later
     * calls only swap its playlist. The list then scrolls back to the saved position.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio184974));

        } else {  // Just update the playlist
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay plays the first track only when the service is stopped, or paused on another
        // playlist; the flag is cleared either way, so it fires at most once per request.
        if (pendingAutoPlay && playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean thisPlaylistIsPlaying = playlist.isSameAs(servicePlaylist);

            if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistIsPlaying)) {
                playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Without a menu item the request is remembered in progressWhenReady and started from
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;

        } else {
            progressWhenReady = true;  // Started once the menu item exists
        }
    }

    /**
     * The flag is cleared even without a menu item, so a request that never started cannot start
     * later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressWhenReady = false;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the cached file exists
     * on disk.
     */
    private boolean cachedFileExists(String trackUri) {
        return audioCacheService != null && trackUri != null && trackUri.length() > 0
                && new File(audioCacheService.getFilePath(trackUri)).exists();
    }

    /**
     * Reconciles the cache's per-track state with the playlist and the service on a background
     * thread, reading the owning activity through its activity field, which must be set before
     * execute. It returns whether anything changed so the rows are redrawn afterwards.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio184974 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean playlistHasChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCache = CachePreferences.isKeepCache();
                boolean queueDownloads = CachePreferences.isAutoDownload();

                if (activity.audioService != null) {
                    boolean playlistIsBeingPlayed = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not the one being played, an empty item serves as the
                    // comparison for each row.
                    AudioItem currentItem = playlistIsBeingPlayed ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int index = 0, limit = activity.playlist.size(); index < limit; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String trackUri = item.url;
                            boolean sameItem = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.contains(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);

                                // A track marked downloaded loses the mark unless keeping the
                                // cache is on and the file is still on disk.
                                if (cacheItem.downloaded && !(keepCache && activity.cachedFileExists(trackUri))) {
                                    activity.audioCacheService.setDownloaded(trackUri, false);
                                    playlistHasChanged = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued tracks are downloaded when auto-download is on, but only
                                // if they are downloadable and not live; otherwise a track still
                                // marked playing or streaming that is not the current service
                                // track is set to STOPPED.
                                if (queueDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }

                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playlistIsBeingPlayed || !sameItem)) {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    playlistHasChanged = true;
                                }
                            }

                            // The current service track gets STREAMING, PLAYING or PAUSED from the
                            // service's live state.
                            if (playlistIsBeingPlayed && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                        playlistHasChanged = true;

                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                        playlistHasChanged = true;
                                    }

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    playlistHasChanged = true;
                                }
                            }
                        }
                    }

                } else {  // Set initial status
                    // Without a service only the downloaded marks are checked, using the same
                    // keep-cache rule.
                    for (int index = 0, limit = activity.playlist.size(); index < limit; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String trackUri = item.url;

                            if (activity.audioCacheService.contains(trackUri)
                                    && activity.audioCacheService.getItem(trackUri).downloaded
                                    && !(keepCache && activity.cachedFileExists(trackUri))) {
                                activity.audioCacheService.setDownloaded(trackUri, false);
                                playlistHasChanged = true;
                            }
                        }
                    }
                }
            }

            return playlistHasChanged;
        }

        @Override
        protected void onPostExecute(Object hasChanged) {
            // doInBackground returns a Boolean, so this cast matches it; a cancelled task leaves
            // the rows as they are.
            boolean changed = (Boolean) hasChanged;

            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The manager loads the saved file, or answers PLAYLIST_NOT_LOADED when the file is older
     * than the given age, which refreshes the list. 0 turns the age check off.
     */
    private void loadPlaylist(long refreshOnOlderThanMilliseconds) {
        // The file name is Radio184974_playlist.json, the same file savePlaylist and
        // expandPlaylist name.
        Intent intent = new Intent("com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.action.LOAD", null, this, Radio184974_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", "Radio184974_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshOnOlderThanMilliseconds);
        startService(intent);
    }

    /**
     * The list to save is passed through the manager's static setter before the SAVE intent starts
     * the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev628627.app651385.Radio184974.PlaylistManager.action.SAVE", null, this, Radio184974_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", "Radio184974_playlist.json");
        Radio184974_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Once connected, the cache service is switched to this screen's cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchCache(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCacheHolder = null;
        }
    };

    /**
     * OK and cancel share one listener, which tells them apart by the which argument; dismissing
     * the dialog without a button goes to onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onSelect,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onSelect).setNegativeButton(android.R.string.cancel, onSelect).setOnCancelListener(onCancel).create().show();
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows the service position every second while it is playing. A position of -1 is shown as
     * 0:00, and the runnable stops posting itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int progress = audioService.getPosition();

                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));

                } else {
                    seekBar.setProgress(progress);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // It posts on the seek bar when one exists, else on the time view; onStop
                    // removes it from both.
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                int progress = audioService.getPosition();

                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));

                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The time view is looked up on first use and left alone when the layout has none.
     */
    private void setTimeText(String timeText) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * All broadcasts are ignored unless the service is playing this playlist, so another screen's
     * playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev628627.app651385.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateString = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.STATE");
                intent.getIntExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws otherwise.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);

                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;

                    // Stopped resets the seek bar and time, shows the play button and stops the
                    // blink; a title other than no_track is cleared.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev628627.app651385.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and updates the seek bar when present and the
                // time text in every case.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app651385.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));

                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app651385.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev628627.app651385.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track; while stopped, any text arriving when the title
                // already shows something other than no_track becomes empty.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);

                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);

            } else if ("com.mivorio.dev628627.app651385.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev628627.app651385.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.ERROR_MESSAGE");

                // Error messages replace the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Returns unless the service is bound and holds this playlist. An active service fills the
     * title when the title view is not cached yet, shows its position and starts the per-second
     * updater while playing; an inactive one shows 0:00.
     */
    private void updateNowPlaying() {
        if (audioService == null || !isServicePlayingPlaylist()) {
            return;
        }

        if (audioService.isActive()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getTrackTitle());
            }

            int progress = audioService.getPosition();

            if (progress != -1) {
                setTimeText(TimeFormatter.format(progress));

            } else {
                setTimeText("0:00");
            }

            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }

        } else {
            setTimeText("0:00");
        }

        // The buttons follow the service's playing flag whether or not it is active.
        updatePlayButtons(audioService.isPlaying());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Exactly one of play and pause is visible when both exist: pause only while playing this
     * playlist, play otherwise.
     */
    private void updatePlayButtons(boolean playing) {
        boolean playActive = playing && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (!playActive) {
                playButton.setVisibility(View.VISIBLE);

            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playActive) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs mounted external storage, a playlist and an item at a valid position. Live streams
     * cannot be set as sounds, and ringtones need telephony; otherwise SetRingtoneService receives
     * the item, folder and type, and each failure shows a toast instead.
     */
    private void setAsSound(int position, int soundType) {
        boolean mediaFileIsAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (mediaFileIsAvailable) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    boolean isLiveStream = item.stream.isLive();

                    if (isLiveStream) {
                        String typeName = getSoundTypeName(soundType);
                        String dialogMessage = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, dialogMessage, Toast.LENGTH_LONG).show();

                    } else {
                        boolean hasTelephony = hasTelephony();

                        if (!hasTelephony && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String typeName = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // Blinks the elapsed time while paused.
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {

            // blinkVisible starts false, so the first tick hides the time and each later tick
            // flips it.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);

                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Registered in onStart for the ringtone service's success and error actions; neither branch
     * changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev628627.app651385.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
}
