/*
 * Shows one radio playlist in a RecyclerView and plays it through a bound AudioService, with
 * control buttons and a per-row context menu for track info, sharing, sound assignment and cache
 * actions. The playlist is either built straight from resource arrays or, when expandable, loaded,
 * expanded and saved as a JSON file by Radio184982_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns back into the playlist field. onStart binds the service and
 * registers three receivers, and onStop saves, unbinds and unregisters them, so service and
 * manager broadcasts reach the UI only between those calls. The playlist, audioService and
 * audioCacheService fields are shared by nearly every method, and many methods check them for null
 * before use.
 */
package com.mivorio.dev628627.app651385;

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
 * Listens to clicks on its own control buttons and, through PlaylistAdapter, to row taps and to
 * context-menu creation for rows; refreshList builds the adapter with this activity passed for
 * those listener arguments.
 */
public class Radio184982 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Created once in the static block and shared by every instance; isParentReachable asks it
     * whether a parent activity is reachable for the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker;

    static {
        parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getThemeId, and both share paths
     * pass it to AppInfo.getAppName for the fallback text.
     */
    int themeIndex = -1;
    /**
     * Background color from the last toolbar swatch that was not -1; onToolbarSwatchReady paints
     * the music controls bar with it.
     */
    private int toolbarColor;
    /**
     * Replaced in onStart with the value from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent; it is saved
     * across recreation and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Created lazily by showToast and reused, so each later message resets the text of this one
     * Toast object rather than making a new one.
     */
    private Toast toast = null;
    /**
     * Set when bindService is called and cleared when onStop unbinds; onStart checks it so no
     * second bind is issued while a connection is still pending, and onStop unbinds when it is set
     * even if onServiceConnected never ran.
     */
    private boolean bindRequested = false;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioService audioService;
    /**
     * Set by onServiceConnected and cleared on disconnect or in onStop; playTrack binds again when
     * it is false. audioService itself is kept after a disconnect and is only nulled in onDestroy.
     */
    private boolean audioServiceBound = false;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Follows the cache service connection; audioCacheService is not cleared on disconnect, and
     * the code here tests audioCacheService for null rather than this flag.
     */
    private boolean cacheConnected;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Background cache reconciliation; onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheDownloadHelper playlistLoader;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * When true, the first point where both the playlist and the service are present, refreshList
     * or onServiceConnected, starts track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean expandPending;
    private boolean retainingInstance;
    /**
     * Result of Playlist.isExpandable for this activity's track type and file arrays. When true
     * the list goes through the playlist manager (load, expand, save on stop) and the refresh
     * action is offered; when false onCreate builds the list in place.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the current options menu, or null before the menu exists or when no refresh
     * action is shown; showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; set from playlistExpandable
     * in onCreate and saved in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records a progress request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * start the spinner once the item is found; saved in the instance state.
     */
    private boolean progressStartPending;
    /**
     * Content view of the D_TRACK_INFO dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads the position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text; restored into the dialog's scroll view after
     * layout and reset to 0 for each new info result.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track info dialog. showTrackInfo fills them, onPrepareDialog shows each
     * section only when its text is non-empty, and all six are saved and restored with the
     * instance state so the dialog content survives recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(D_GETTING_TRACK_INFO), read
     * in onPrepareDialog to start the lookup, cleared when a result is shown or the lookup fails
     * or is cancelled, and saved as a parcelable so a recreated activity can run the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup task, kept so cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled; while true,
     * onSaveInstanceState records the scroll offset and onCreate loads the playlist with a zero
     * age limit.
     */
    boolean showingTrackInfo;
    /**
     * URL compared by isDifferentFromLastBad; a live-stream item with this URL skips the remote
     * lookup and gets empty info. Declared volatile so a write on one thread is visible to reads
     * on another.
     */
    volatile String lastBadTrackInfo;
    /**
     * Sound request code (1, 2 or 3) and playlist row, kept across the permission dialog and the
     * system settings round trip; -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;
    /**
     * Color applied to the play, pause and stop icons and to the title and time text;
     * applyToolbarColor may replace this initial value, starting with its call at the end of
     * onCreate.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Gates for the context-menu entries; onCreateTrackContextMenu adds an entry only when its
     * flag is set, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the toolbar as an icon; when false onCreateOptionsMenu
     * removes it from the options menu.
     */
    private boolean shareActionEnabled = false;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Visibility the blinker applies to the time text on its next tick; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there; used to
     * show or remove dialogs after onPrepareDialog or a lookup callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Blinks the elapsed time while playback is paused by alternating its visibility on each tick.
     * It starts when the service reports Paused and stops on Preparing, Playing, Stopped and in
     * onStop, where the time view is also made visible again so it is not left hidden.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            // Ticks before the time view has been looked up do nothing.
            if (Radio184982.this.timeCurrentView != null) {
                if (Radio184982.this.blinkVisible) {
                    Radio184982.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio184982.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Radio184982.this.blinkVisible =
                        Radio184982.this.blinkVisible ? false : true;
            }
        }
    });

    /**
     * Picks the shuffle mode in this order: the PLAYLIST_MODE value saved by setPlaylistMode, then
     * the current playlist's mode, then the service's, then SEQUENTIAL. For example, a saved
     * "SHUFFLE" wins even while the playlist itself is SEQUENTIAL. ShuffleMode.valueOf throws
     * IllegalArgumentException for a saved name that matches no constant.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String saved = getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null);
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (mode == null) {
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
     * Stores the first fully visible row, the playback state name and the current track index in
     * the activity's own preferences; refreshList reads "listIndex" back to restore the scroll
     * position. Called from onPause and before a refresh expansion.
     */
    private void saveListState() {
        int topItem;

        if (layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, for example with an empty list, and is stored as row
        // 0.
        if ((topItem = layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
            topItem = 0;
        }
        SharedPreferences prefs;
        if ((prefs = getPreferences(android.content.Context.MODE_PRIVATE)) == null) {
            return;
        }
        SharedPreferences.Editor editor;
        if ((editor = prefs.edit()) == null) {
            return;
        }
        editor.putInt("listIndex", topItem);
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are stored before this method returns.
        editor.commit();
    }

    /**
     * Replaces the refresh icon with an indeterminate progress layout. Before the options menu
     * exists there is no item to change, so the request is remembered in progressStartPending and
     * replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Restores the refresh icon and clears any remembered request, so a spinner asked for before
     * the menu existed is not started later.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStartPending = false;
    }

    /**
     * Asks the playlist manager service to expand the playlist from the track resource arrays. A
     * skeleton playlist carrying folder, modes and class name is published with setCurrentPlaylist
     * before the service starts, and the arrays travel as resource-id extras. The result comes
     * back as a PLAYLIST_EXPANDED broadcast, handled in PlaylistManagerReceiver, which also hides
     * the progress shown at the end here.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.mivorio.dev628627.app651385.Radio184982.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio184982_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder =
                "Radio184982/radio_playlist_651385_628627_184982";
        // Repeat is reset to OFF here, the same value PlaylistManagerReceiver applies to every
        // loaded or expanded list.
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio184982_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio184982_track_files);
        expandIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio184982_track_titles);
        expandIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio184982_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio184982_track_types);
        expandIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME",
                "Radio184982_playlist.json");
        // Asks the manager to write the expanded list to the JSON file as well; the
        // PLAYLIST_EXPANDED handler, unlike the PLAYLIST_LOADED one, does not call savePlaylist.
        expandIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Asks the playlist manager to read the saved JSON file, passing the age limit in
     * milliseconds. The answer arrives as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev628627.app651385.Radio184982.PlaylistManager.action.LOAD",
                null, this, Radio184982_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME",
                "Radio184982_playlist.json");
        loadIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Builds the share text for one track. With a title, the non-empty artist, album and year
     * follow in parentheses, then the URL when showUrl() is true. For example, title "Song",
     * artist "Band", year "1999" gives "Song (Band, 1999)". Without a title, only the URL is used,
     * or an empty string; artist, album, year and showUrl() are then ignored. A null track also
     * gives empty text. A non-empty result goes through R.string.listening_to; empty text is
     * returned as "".
     */
    private String buildNowPlayingText(AudioItem track) {
        String text = "";
        if (track != null) {
            text = track.title;
            if (text != null && text.length() > 0) {
                String artist;
                String album;
                String year;
                boolean haveArtist;
                boolean haveAlbum;
                boolean haveYear;

                artist = track.artist;
                album = track.album;
                year = track.year;
                haveArtist = artist != null && artist.length() > 0;
                haveAlbum = album != null && album.length() > 0;
                haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    text = text + " (";
                    if (haveArtist) {
                        text = text + artist;
                        if (haveAlbum) {
                            text = text + ", " + album;
                        }
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    } else if (haveAlbum) {
                        text = text + album;
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    } else if (haveYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (track.showsUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + track.url;
                }
            } else {
                String url = track.url;
                if (url != null && url.length() > 0) {
                    text = track.url;
                } else {
                    text = "";
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Shows pause and hides play only when the caller reports playback and the service holds this
     * playlist; every other case shows play. For example, playing=true while the service plays a
     * different list still shows play. Views are looked up on first use and may be absent from the
     * layout.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisPlaying;

        thisPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URL gives false, so it is treated like the last failed URL and its live lookup is
     * skipped.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadTrackInfo);
    }

    /**
     * False unless the cache service is connected and the URL is non-empty; the path comes from
     * the cache service's mapping of the URL, and the file system is then checked for it.
     */
    private boolean cachedFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Publishes the current playlist to the manager with setCurrentPlaylist and starts its SAVE
     * action for the JSON file. Called from onStop and after each PLAYLIST_LOADED.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.mivorio.dev628627.app651385.Radio184982.PlaylistManager.action.SAVE", null,
                        this, Radio184982_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME",
                "Radio184982_playlist.json");
        Radio184982_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Brings the list view up to date with the playlist field: the adapter is created on the first
     * call and handed the new playlist afterwards, then the saved "listIndex" row is scrolled into
     * view, then a pending expansion may start playback.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter;

                adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio184982);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs;
            int topIndex;

            if ((prefs = getPreferences(android.content.Context.MODE_PRIVATE)) != null) {
                topIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(topIndex);
                }
            }

            if (expandPending && playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                boolean thisList = playlist.isSameAs(serviceList);
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !thisList). Example: a service paused on this same list gives false and leaves
                // the paused track alone; a stopped service gives true whatever list it holds.
                boolean startPlaying = audioService.isStopped() ||
                        audioService.isPaused() && !thisList ? true : false;
                if (startPlaying) {
                    playTrack(0);
                }
                expandPending = false;
            }
        }
    }

    /**
     * Compares with isSameAs, not by reference, and ignores the playback state, so a stopped
     * service still counts when it holds a matching list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Refreshes title, elapsed time and buttons from the service, but only when it holds this
     * playlist. The title is taken only when trackTitleView is null, which playTrack and onStop
     * arrange so the next refresh picks up a new title. A position of -1 shows as 0:00, and while
     * playing the progressUpdater loop starts one second later.
     */
    private void updateNowPlayingUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.isActive()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Updates the seek bar and time once per second while the service is playing. Each run
     * reschedules itself only if isPlaying() is still true, so pausing or stopping ends the loop
     * after at most one more tick; onStop also removes it from the time view. A position of -1
     * displays as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks up the time view on first use; with no such view the text is dropped.
     */
    private void setTimeText(String timeStr) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeStr);
        }
    }

    /**
     * statusText is updated before the view lookup, so the title is remembered for the saved state
     * even when the view is absent.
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

    /**
     * Shows fetched info for item, where info may be null or ShoutcastInfo.empty() when nothing is
     * known. The task and pending item are cleared first so a later cancel of the progress dialog
     * has nothing left to cancel. The dialog work is posted to handler, so it runs on the main
     * thread after the current call returns, whichever thread called this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(D_GETTING_TRACK_INFO);
                    // The comparison with empty() is by reference. Without info only the item
                    // title is shown and the Shoutcast text is emptied, which makes
                    // onPrepareDialog hide that section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator;

                        lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song, e.g. "Station" + separator + separator + "Artist - Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak, maximum and bitrate.
                        // info.online is read as a flag, non-zero meaning online.
                        trackInfoShoutcast =
                                (info.online != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline))
                                        + lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners)
                                        + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + lineSeparator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners)
                                        + lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Only live-stream data is filled here, so the artist, album and year texts
                    // are emptied and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(D_TRACK_INFO);
                    // The analytics label depends on whether the item's URL matches the last
                    // failed lookup URL.
                    if (isDifferentFromLastBad(item.url)) {
                        Analytics.trackEvent("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything but
     * TelephonyManager.PHONE_TYPE_NONE. The ringtone menu entry is offered only when this is
     * true, and setAsSound refuses TYPE_RINGTONE when it is false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API 23 there is no separate write-settings permission, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; onCancel runs
     * when the dialog is dismissed without a button, for example with the back key.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel);
        builder.create().show();
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name = "";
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
     * First step when the app cannot write system settings: records the request, then asks the
     * user. OK opens the system write-settings screen for this package with request code
     * MY_PERMISSION_REQUEST_WRITE_SETTINGS, and onActivityResult continues with
     * setRingtoneWithPermission. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType,
                                                final int track) {
        permissionRequestCode = ringtoneType;
        permissionRequestTrack = track;
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettings;

                        writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettings.setData(Uri.parse("package:com.mivorio.dev628627.app651385"));
                        startActivityForResult(writeSettings,
                                MY_PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClick, onCancel);
    }

    /**
     * Storage step: the sound request code also serves as the runtime permission request code, so
     * onRequestPermissionsResult can tell which sound to set. With storage permission already
     * granted it maps the code to a RingtoneManager type, e.g. MY_PERMISSION_REQUEST_SET_ALARM (3)
     * to TYPE_ALARM, calls setAsSound and clears the pending request. Otherwise it requests the
     * permission, showing a rationale dialog first when the platform says one is due.
     */
    private void setRingtoneWithPermission(int ringtoneType, int track) {
        permissionRequestCode = ringtoneType;
        permissionRequestTrack = track;
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            switch (ringtoneType) {
                case MY_PERMISSION_REQUEST_SET_RINGTONE:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSION_REQUEST_SET_NOTIFICATION:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSION_REQUEST_SET_ALARM:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored permissionRequestCode, set to ringtoneType at
                                // the top of this method, so the result is routed by sound type.
                                ActivityCompat.requestPermissions(Radio184982.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClick, onCancel);
            } else {
                // Without a rationale the request goes straight to the system; the answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
    }

    /**
     * Checks run in this order, and each failure shows a long toast and returns: storage not
     * mounted, no playlist, index out of range, live stream, or a ringtone requested while
     * hasTelephony() is false. The work itself happens in SetRingtoneService, which receives the
     * item, the playlist folder and the type.
     */
    private void setAsSound(int track, int ringtoneType) {
        String state;

        state = Environment.getExternalStorageState();
        if (!"mounted".equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(track)) {
            item = playlist.getItem(track);
        }
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.stream.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The service gets the item, its playlist folder and the sound type; its RINGTONE_SET and
        // ERROR broadcasts are registered for in onStart.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, read from the activity_000_classes string
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // Each instance uses the audio_main layout; onCreate then inflates the radio controls into
        // its ViewStub.
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty body that does not call super, so nothing runs here when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binding callbacks for AudioService. On connect the service object is taken from the
     * ServiceBinder's serviceReference, the now-playing UI is refreshed, the blinker starts if
     * this playlist is paused, and the activity's playlist is reconciled with the service's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                boolean paused = false;
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    paused = true;
                }
                if (paused && blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list or an empty one gets this playlist without starting
                // playback; setAutoPlay(false) and player type 3 match what the play paths in this
                // class set.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // When the service holds a matching list, the activity adopts the service's
                    // own instance and hands it to the adapter, so both refer to one Playlist
                    // object from then on.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A pending expansion starts track 0 once the service is known; refreshList does
                // the same when the playlist arrives after the connection.
                if (expandPending) {
                    playTrack(0);
                    expandPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old object until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService; on connect it switches the service to this
     * activity's own cache file, Radio184982_cache.dat.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheConnected = true;
            audioCacheService.switchCache("Radio184982_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            playlistLoader = null;
        }
    };

    /**
     * Starts the given row. The playlist index is set first, the item is read through the adapter,
     * and nothing more happens when the adapter has no item there or the service is not yet known.
     * The service receives the playlist and a play intent with TRACK_INDEX; trackTitleView is
     * nulled so the next updateNowPlayingUi reloads the title, and the service is bound if no
     * connection exists yet.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(track);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent =
                        new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                intent.putExtra("com.mivorio.dev628627.app651385.extra.TRACK_INDEX", track);
                startService(intent);
                trackTitleView = null;
                if (!audioServiceBound) {
                    bindRequested = true;
                    // Binding with the play intent makes onServiceConnected run updateNowPlayingUi
                    // once the connection arrives.
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    // Brings a freshly loaded playlist in line with the one the audio service is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service list already equals the old activity list, only the playback
                // state is copied below; otherwise the new list must match the service's, or the
                // method returns and the service keeps its list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise that item is searched in the new list, first as an
                    // item, then by URL. Example: the current item now at row 5 of a reordered
                    // list gives index 5; not found gives -1 and the new list keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whether or not an index was
                // carried over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service has no list, the lists already equal, or the new list
            // matches; the service then holds the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Inflates the radio options menu, then trims it: share is pinned as a toolbar icon or
     * removed, and refresh stays only when needRefreshAction is set. Capturing refreshMenuItem
     * here lets a progress request made earlier through progressStartPending start now. Returns
     * through the base class's three-argument onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshProgress();
            }
        } else {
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
     * Each entry encodes its action as the group id and the row position as the item id;
     * onContextItemSelected decodes both. Invalid positions get no entries at all, and track info
     * is offered only when the row has an item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry depends on hasTelephony(), the same check setAsSound makes.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the options menu. The shuffle items change the mode but report handled=false, so the
     * base class also receives them; the repeat items report handled only when a playlist exists.
     * goto_current_track only shows the no_current_track toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        String nowPlayingText = "";
        Intent intent;

        switch (item.getItemId()) {
            case R.id.share:
                // Share prefers the service's track title unless it is the no-track string, adding
                // the URL when showsUrl() allows. Without a current service track, it falls back to
                // the playlist's current item, and finally to the app title.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            // Stop is sent as an intent to the service; without a service the item is still
            // reported handled.
            case R.id.stop:
                if (audioService != null) {
                    intent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Saves the list position before expanding so refreshList can scroll back to it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                Analytics.logEvent("Radio", "Refresh", "Radio184982");
                Analytics.trackEvent("Radio", "Refresh", null);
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
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Any item not marked handled is passed on to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Routes context-menu actions: the item id is the row position and the group id the action. Id
     * -1 and unknown groups go to the base class; every known group reports handled even when its
     * action did nothing, for example with a null playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled;
        boolean compatibleWithAudioService;

        if (position != -1) {
            switch (item.getGroupId()) {
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual lookup from pendingTrackItem.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.stream.isLive();
                            pendingTrackItem = trackItem;
                            showDialog(D_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Sound entries start with the write-settings check; when it passes they go
                // straight to the storage permission step, otherwise through the settings screen
                // first.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MY_PERMISSION_REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(MY_PERMISSION_REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MY_PERMISSION_REQUEST_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(MY_PERMISSION_REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MY_PERMISSION_REQUEST_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(MY_PERMISSION_REQUEST_SET_ALARM, position);
                        }
                    }
                    break;
                // Shares buildNowPlayingText for the row, falling back to the app name when that
                // text is empty, e.g. for a track with neither title nor URL.
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String nowPlayingText = buildNowPlayingText(trackItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Live streams and non-downloadable items are skipped. A connected cache service
                // is called directly; otherwise a DOWNLOAD intent carrying the URL starts the
                // service. This variant passes false for autoplay, the AND_PLAY variant below
                // passes true.
                case MENU_GROUP_CACHE_AUDIO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (trackItem.isDownloadable() && !trackItem.stream.isLive()) {
                                Intent download;
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.url, false, false);
                                } else {
                                    download = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", trackItem.url);
                                    download.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", false);
                                    startService(download);
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_AUDIO_AND_PLAY:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (trackItem.isDownloadable() && !trackItem.stream.isLive()) {
                                Intent download;
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.url, false, true);
                                } else {
                                    download = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD"
                                            , null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", trackItem.url);
                                    download.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", true);
                                    startService(download);
                                }
                                Analytics.logEvent("Radio",
                                        "Play", "Radio184982");
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_AUDIO_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.url);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY_FROM_LOCAL_FILE:
                    playTrack(position);
                    Analytics.logEvent("Radio",
                            "Play", "Radio184982");
                    break;
                case MENU_GROUP_PLAY_FROM_LOCAL_BEGINNING:
                    playTrack(position);
                    Analytics.logEvent("Radio",
                            "Play", "Radio184982");
                    break;
                // Acts only on the current row of the list the service holds, and then sends the
                // service's pause action.
                case MENU_GROUP_CONTROL_PLAY:
                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        if ((compatibleWithAudioService = playlist.isSameAs(serviceList)) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                    new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Sends stop only for the current row of the list the service holds.
                case MENU_GROUP_CONTROL_STOP:
                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        if ((compatibleWithAudioService = playlist.isSameAs(serviceList)) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                    new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current row of the service's list, resets the service and zeroes the
                // row's cached progress; for any other row it only zeroes the progress, and only
                // if the cache service is connected. Rows are redrawn whenever something changed.
                case MENU_GROUP_CONTROL_STOP_AND_CANCEL:
                    if (audioService != null && playlist != null) {
                        boolean listChanged;
                        Playlist serviceList = audioService.getPlaylist();
                        if (playlist.isSameAs(serviceList) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            listChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            listChanged = true;
                        } else {
                            listChanged = false;
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // A connected cache service deletes the file directly, and the break inside leaves
                // the switch; otherwise a DELETE intent with the URL starts the cache service.
                case MENU_GROUP_CACHE_REMOVE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.url);
                                break;
                            }
                            Intent deleteFile = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteFile.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", trackItem.url);
                            startService(deleteFile);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop need the service; prev and next go
     * through the service only while it holds this list and otherwise just move the local index
     * and redraw; shuffle and repeat change modes with a toast.
     */
    @Override
    public void onClick(View v) {
        int id;
        Intent intent;

        if (v != null) {
            id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Plays from the playlist's current index, or from 0 without a playlist.
                    int playIndex = 0;
                    if (playlist != null) {
                        playIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev628627.app651385.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    Analytics.logEvent("Radio", "Play", "Radio184982");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent =
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent =
                            new Intent(audioService.getPrevAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent =
                            new Intent(audioService.getNextAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from getDefaultPlaylistMode, so a saved preference decides the current
                // state ahead of the playlist's own mode.
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, e.g. ONE_TRACK becomes
                // ALL_TRACKS with the repeating_all_songs toast; a missing playlist or mode counts
                // as OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A backgroundColor of -1 leaves the controls bar unchanged; the foreground color is passed on
     * to applyToolbarColor in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    /**
     * A color of -1 takes the accent color of the themed toolbar context and keeps the previous
     * accentColor when the theme attribute resolves to 0; any other value is used as is. The play,
     * pause and stop icons and the title and time text are then tinted with accentColor.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int style = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (style != 0) {
                accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, style));
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        int style = ThemeUtils.resolveThemeAttr(this,
                R.attr.toolbar_theme);
        if (style != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, style), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to the activity playlist, stores it as REPEAT_MODE in
     * the named preferences file and toasts the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences.Editor editor;
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both the activity playlist and the service's, which may be different
     * objects, and saves it as PLAYLIST_MODE, which getDefaultPlaylistMode reads first from then
     * on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Context-menu group ids; onCreateTrackContextMenu adds groups 6 and 1 to 4, and
     * onContextItemSelected handles all of them.
     */
    private final static int MENU_GROUP_TRACK_INFO = 6;
    private final static int MENU_GROUP_CACHE_AUDIO_AND_PLAY = 11;
    private final static int MENU_GROUP_CACHE_AUDIO = 12;
    private final static int MENU_GROUP_CACHE_AUDIO_CANCEL = 13;
    private final static int MENU_GROUP_PLAY_FROM_LOCAL_FILE = 14;
    private final static int MENU_GROUP_PLAY_FROM_LOCAL_BEGINNING = 15;
    private final static int MENU_GROUP_CONTROL_PLAY = 16;
    private final static int MENU_GROUP_CONTROL_STOP = 17;
    private final static int MENU_GROUP_CONTROL_STOP_AND_CANCEL = 18;
    private final static int MENU_GROUP_CACHE_REMOVE = 19;
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION = 2;
    private final static int MENU_GROUP_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    /**
     * Dialog ids for showDialog and onCreateDialog; they live in a separate id space from the menu
     * groups.
     */
    private final static int D_TRACK_INFO = 2;
    private final static int D_GETTING_TRACK_INFO = 3;
    /**
     * Sound request codes; 1 to 3 also serve as runtime permission request codes, and 50 is the
     * activity result code for the write-settings screen.
     */
    private final static int MY_PERMISSION_REQUEST_SET_RINGTONE = 1;
    private final static int MY_PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private final static int MY_PERMISSION_REQUEST_SET_ALARM = 3;
    private final static int MY_PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Sets up views, restores saved state and then chooses how the playlist arrives. If the
     * manager is already loading or expanding, no new request is made and only the spinner is
     * restored; if the list is expandable it is loaded from the saved file; otherwise it is built
     * from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio184982_activity_title);

        // The controls ViewStub is inflated with the radio controls layout; View.NO_ID leaves the
        // inflated root with the id from its own layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        boolean expandReady = false;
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

        // The layout manager is kept in a field for saveListState and refreshList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getThemeId(this);
        }

        boolean restoredTrackInfo = false;
        // Restores the values written by onSaveInstanceState; a non-null pending item means a
        // track info lookup was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfo = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoredTrackInfo = true;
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
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        expandPending = false;
        // A busy manager will deliver the list through its broadcast, so no second request is
        // started here.
        if ((expandReady = Radio184982_PlaylistManager.isLoadingOrExpanding(this)) == false) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio184982_track_types,
                            R.array.Radio184982_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A track info dialog that is showing or being looked up passes 0 instead of the
                // 24-hour limit.
                loadPlaylist((showingTrackInfo || restoredTrackInfo) ? 0L /* milliseconds */
                        : 86400000L /* 24 hours in milliseconds */);
            } else {
                // A non-expandable list is complete from the arrays, so no manager round trip is
                // needed and no refresh action is set.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder =
                        "Radio184982/radio_playlist_651385_628627_184982";
                builder = builder.withTracks(this, R.array.Radio184982_track_files,
                        R.array.Radio184982_track_titles,
                        R.array.Radio184982_track_descriptions,
                        R.array.Radio184982_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

                builder.shuffleMode = getDefaultPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;

                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // A fresh start works out expandability here; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio184982_track_types,
                                R.array.Radio184982_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio184982_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad banner goes into contentAdLayout; applyToolbarColor(-1) then takes the theme
        // accent before any swatch arrives.
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarColor(-1);
    }

    /**
     * Binds the service and registers the three receivers; the flag and null checks make a
     * repeated call skip what is already done, and onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound &&
                !bindRequested) {
            bindRequested = true;
            // Binds with the START action and player type 3; BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent intent = new Intent("com.mivorio.dev628627.app651385.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev628627.app651385.Radio184982.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628627.app651385.Radio184982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app651385.Radio184982.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628627.app651385.Radio184982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app651385.Radio184982.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // audioService may still refer to the object from before onStop, since only onDestroy
        // nulls it, so the UI can be refreshed before the new connection arrives.
        updateNowPlayingUi();
    }

    /**
     * After a stop, an expandable list is refreshed according to the manager's last status:
     * EXPANDED expands again, SAVED reloads with the 24-hour limit, any other status does nothing.
     * AdManager.resume runs only in the expandable case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Radio184982_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L /* 24 hours in milliseconds */);
            }
        }
    }

    /**
     * Saves the list position on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels cache sync, unbinds and unregisters, stops blinking with the time left
     * visible, stops the progress loop and forgets looked-up views so the next start finds them
     * again. hideRefreshProgress also drops any pending spinner request.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio184982_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true /* interrupt if running */);
            cacheSyncTask = null;
        }
        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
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
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels a running info lookup and drops the service reference kept since unbinding.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true /* mayInterruptIfRunning */);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Marks that state is being retained across recreation; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys read back in onCreate. The scroll offset is read live from the dialog only
     * while it is showing; otherwise no TrackInfoScrollY is written and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfo);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds each dialog once; the platform then reuses it and calls onPrepareDialog before every
     * show until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The info view is kept in trackInfoView so onPrepareDialog can fill it; OK and cancel
            // both clear showingTrackInfo.
            case D_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Indeterminate spinner while info is fetched; cancelling it cancels a running task
            // and removes the dialog so the next request builds a fresh one.
            case D_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true /* mayInterruptIfRunning */);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(D_GETTING_TRACK_INFO);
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
     * For D_GETTING_TRACK_INFO this is where the lookup starts, because it runs each time the
     * dialog is shown, including after recreation. For D_TRACK_INFO it fills the view from the
     * trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == D_GETTING_TRACK_INFO) {
            if (pendingTrackItem != null) {
                AudioItem trackItem = pendingTrackItem;
                boolean shoutcast = trackItem.stream.isLive();
                // Non-live items: an asset is opened through its file descriptor and read by
                // AssetTrackInfoTask, anything else is handed by URL to RemoteInfoTask. Both get a
                // callback object built for this activity and the item.
                if (!shoutcast) {
                    pendingTrackItem = trackItem;
                    Radio184982$16 callback = new Radio184982$16(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String urlString = trackItem.url;
                            // Asset paths are relative to the playlist folder: an item URL
                            // "song.mp3" opens
                            // "Radio184982/radio_playlist_651385_628627_184982/song.mp3". An empty
                            // folder leaves the URL as is.
                            String folder = playlist != null ? playlist.folder
                                    : "Radio184982/radio_playlist_651385_628627_184982";
                            if (folder != null && !"".equals(folder)) {
                                urlString = folder + "/" + urlString;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(urlString)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(D_GETTING_TRACK_INFO);
                                        Toast.makeText(Radio184982.this, R.string.track_info_no_assets_file,
                                                Toast.LENGTH_LONG).show();
                                        Analytics.trackEvent("Radio", "Show Track Info", "Error 1");
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.url});
                    }
                } else {
                    // Live streams: a URL other than the last failed one gets a
                    // RemoteTrackInfoTask; the last failed URL skips the network and shows empty
                    // info at once.
                    if (isDifferentFromLastBad(trackItem.url)) {
                        pendingTrackItem = trackItem;
                        Radio184982$15 callback = new Radio184982$15(this, trackItem);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.url});
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                }
            } else {
                // Without a pending item, the progress dialog is removed again and an error toast
                // is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(D_GETTING_TRACK_INFO);
                            Toast.makeText(Radio184982.this, R.string.track_info_no_audio_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackEvent("Radio",
                        "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == D_TRACK_INFO) {
            // Each section below follows one rule: heading, separator line and text are shown only
            // when the text is non-empty, otherwise all three are GONE. An empty title shows the
            // track_has_no_title string instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView;

                titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                TextView textView;
                View heading;
                View line;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(android.view.View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(android.view.View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(android.view.View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(android.view.View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(android.view.View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(android.view.View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(android.view.View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(android.view.View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(android.view.View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(android.view.View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(android.view.View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(android.view.View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(android.view.View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(android.view.View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(android.view.View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(android.view.View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(android.view.View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(android.view.View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(android.view.View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(android.view.View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(android.view.View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(android.view.View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(android.view.View.VISIBLE);
                        // The scroll is posted so it runs after the text is laid out; before
                        // layout the scroll view cannot reach the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(android.view.View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(android.view.View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(android.view.View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            Analytics.logEvent("Radio", "Play", "Radio184982");
        }
    }

    /**
     * Finishes the storage permission step: a grant for codes 1 to 3 calls setAsSound with the
     * stored row and the matching type, a denial does nothing. The pending request is cleared in
     * every case, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Return from the system write-settings screen: if writing is now allowed and a request is
     * pending it continues with the storage permission step, otherwise the pending request is
     * dropped. Other request codes only reach the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    setRingtoneWithPermission(permissionRequestCode,
                            permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reconciles cache entries with the playlist and the service in the background. For each row
     * it clears the downloaded flag when keep-cache is off or the file is gone, starts queued auto
     * downloads, moves PLAYING or STREAMING entries that are not the service's current track to
     * STOPPED, and marks the current track STREAMING, PLAYING or PAUSED. The loop stops early when
     * cancelled, and the result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Integer, Integer, Boolean> {
        /**
         * Owning activity whose playlist and services are read during the loop.
         */
        Radio184982 activity;

        @Override
        final protected Boolean doInBackground(Integer... params) {
            boolean cacheUpdated;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean streamingCacheEnabled = CachePreferences.isKeepCache();
                boolean autoDownload = CachePreferences.isAutoDownload();
                if (activity.audioService != null) {
                    boolean thisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, currentItem is computed against
                    // AudioItem.empty() rather than the service's track.
                    AudioItem serviceItem = thisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    cacheUpdated = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.url;
                            boolean currentItem = playlistItem.isSameTrack(serviceItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Example: an entry marked downloaded with keep-cache on and its
                                // file present is kept; with keep-cache off it is unmarked even if
                                // the file exists.
                                if (cacheItem.downloaded
                                        && !(streamingCacheEnabled && activity.cachedFileExists(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    cacheUpdated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, a QUEUED entry starts downloading without
                                // autoplay unless the item is live or not downloadable.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.stream.isLive()) {
                                        activity.audioCacheService.download(playlistItem.url, false,
                                                false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!thisList || !currentItem)) {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                            if (thisList && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                        cacheUpdated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                        cacheUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service there is no current track, so only the downloaded flags
                    // are checked.
                    int itemCount = activity.playlist.size();
                    cacheUpdated = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.getItem(url).downloaded
                                    && !(streamingCacheEnabled && activity.cachedFileExists(url))) {
                                activity.audioCacheService.setDownloaded(url, false);
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            } else {
                cacheUpdated = false;
            }
            return new Boolean(cacheUpdated);
        }

        @Override
        final protected void onPostExecute(Boolean updates) {
            // Rows are redrawn only when the task finished uncancelled and reported a change.
            if (!isCancelled() && updates == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        final protected void onCancelled() {
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev628627.app651385.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns service broadcasts into UI updates, but only while the service holds this playlist;
     * broadcasts arriving while it holds another list are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlayingThisList = false;
            String action = intent.getAction();
            isPlayingThisList = isPlayingThisPlaylist();
            if (isPlayingThisList) {
                if ("com.mivorio.dev628627.app651385.broadcast.STATE_CHANGED".equals(action)) {
                    AudioService.PlaybackState state;

                    String stateName;
                    stateName = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 0);
                    // The state arrives as an enum constant name and is converted with valueOf.
                    state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows pause at once and resets the seek bar and time to zero
                        // while the new track loads.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused leaves the time at its last value and makes it blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Stopped resets position and buttons, looking up the seek bar here if it
                        // was not yet found. The title is cleared unless it already shows the
                        // no_track string.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so their per-track state follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev628627.app651385.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 when absent and is also shown on the seek
                    // bar when there is one.
                    if (seekBar != null) {
                        int position =
                                intent.getIntExtra("com.mivorio.dev628627.app651385.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position =
                                intent.getIntExtra("com.mivorio.dev628627.app651385.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev628627.app651385.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String playingText =
                            intent.getStringExtra("com.mivorio.dev628627.app651385.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no_track string. While stopped, non-empty
                    // text is blanked unless the current title already shows no_track, the same
                    // rule as the Stopped case above.
                    if (playingText != null && playingText.length() != 0) {
                        if (audioService != null) {
                            AudioService.PlaybackState playbackState =
                                    audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        playingText = "";
                                    }
                                }
                            }
                        }
                    } else {
                        playingText = getString(R.string.no_track);
                    }
                    setTrackTitle(playingText);
                } else if (!"com.mivorio.dev628627.app651385.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev628627.app651385.broadcast.ERROR".equals(action)) {
                    // Only the ERROR action reaches this point, and TRACK_CHANGED gets no
                    // handling; the message becomes the title when present.
                    String errorMessage =
                            intent.getStringExtra("com.mivorio.dev628627.app651385.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Installs playlists delivered by the manager. LOADED and EXPANDED both take the manager's
     * current playlist, reset repeat to OFF and shuffle to the default, sync it with the service
     * and refresh the list; LOADED also saves it back and restarts the blinker if paused, EXPANDED
     * hides the spinner. NOT_LOADED falls back to expanding, SAVED is ignored, and ERROR hides the
     * spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean thisList = true;
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app651385.Radio184982.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before playlist is replaced: false with no service or when the service
                // holds a non-null list unlike the current one. Example: a service with no list
                // gives true, so the loaded list is handed to it below.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    thisList = false;
                }
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                        getDefaultPlaylistMode();
                Playlist loadedPlaylist =
                        Radio184982_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // thisList true implies audioService is non-null, since a null service sets it
                    // false above.
                    if (thisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev628627.app651385.Radio184982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev628627.app651385.Radio184982.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same check as for PLAYLIST_LOADED, made against the list before it is replaced.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    thisList = false;
                }
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                        getDefaultPlaylistMode();
                Playlist loadedPlaylist =
                        Radio184982_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (thisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.mivorio.dev628627.app651385.Radio184982.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev628627.app651385.Radio184982.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name.
                String status = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
}
