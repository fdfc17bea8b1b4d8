/*
 * Runs a radio screen that lists a playlist of tracks from resources and controls playback through
 * a bound AudioService. onCreate either builds the playlist directly from resource arrays or asks
 * Radio184981_PlaylistManager to load or expand it. The manager's broadcasts then replace the
 * playlist field, sync it with the service and refresh the RecyclerView adapter. onStart binds the
 * service and registers three receivers, and onStop undoes these steps; serviceBound and
 * bindPending track the binding in between. Player buttons, the options menu and the per-row
 * context menu turn user actions into service intents, cache downloads, sharing, ringtone
 * assignment or the managed track info dialogs.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio184981 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable asks
     * it with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Set by onToolbarSwatchReady whenever the toolbar reports a real color (anything but -1), and
     * used there as the background of the music controls.
     */
    private int toolbarSwatchColor;
    /**
     * Together with pendingTrackIndex this holds a ringtone request while permissions are asked
     * for; -1 in both means nothing is pending. The value is 1, 2 or 3, matching the context menu
     * groups, and is also used as the permission request code, so onRequestPermissionsResult can
     * tell which tone type was asked for.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Display rotation read at the end of onCreate; stays -1 if the default display can't be
     * obtained.
     */
    private int lastRotation = -1;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, so a recreated
     * activity shows the same title. The Stopped handling compares it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Stays -1 until onCreate fills it from AppInfo.getThemeId. The share actions pass it to
     * AppInfo.getAppName for the fallback text.
     */
    int stationId = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Reloaded from PodcastPreferences on every onStart, so the initial value only holds until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * toast already on screen instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Initial value is replaced by applyThemeColor, which onCreate and onToolbarSwatchReady both
     * call.
     */
    private int accentColor = 0xDFFFFFFF;
    private int accentColorVariant = 0xDFFFFFFF;
    /**
     * serviceBound becomes true in onServiceConnected. bindPending becomes true as soon as
     * bindService is called. onStart binds only when both are false, which avoids a second bind
     * while the first is still connecting. onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate both the context menu entries built in onCreateTrackContextMenu and the
     * matching group handlers in onContextItemSelected, so an entry can't act unless its flag is
     * set.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false
     * it removes the item.
     */
    private boolean showShareAction = false;
    /**
     * Toggled on every blinkTimer tick to alternate the time view between visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Set true when the system asks for a retained non-configuration instance (a configuration
     * change) and reset to false in onPause.
     */
    private boolean retainingInstance;

    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service through serviceReference. The
            // following code checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Propagate current time and playback state to the UI
            updateNowPlaying();

            // onStop stops the blink timer, so a service that is still paused on this playlist
            // needs the blink restarted after each new bind.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(blinkTimer != null)
                    blinkTimer.start();
            }

            // Make our audio playlist work with the audio service
            if(playlist != null && audioService != null) {
                // An idle service, with no playlist or an empty one, is handed this activity's
                // playlist with auto-play off.
                Playlist playlistService = audioService.getPlaylist();
                if(playlistService == null || playlistService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // The service already holds a matching list, so use its instance
                    if(playlist.isSameAs(playlistService)) {
                        playlist = playlistService;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update the adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(playlistService);
                    }
                }

                // Auto-play can be requested before the service is connected; it is honoured here
                // once both a service and a playlist exist, starting from the first track.
                if(pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects this screen's own cache file as soon as the cache service connects, so later
            // contains, getItem and download calls work on the entries kept for this playlist.
            cacheService.switchCache("Radio184981_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache watcher is dropped together with the connection.
            cacheWatcher = null;
        }
    };
    private boolean cacheBound;
    private CacheDownloadHelper cacheWatcher;

    /**
     * This helper makes it easy to blink the time view on and off
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the view if blinkState is true and hides it otherwise, then flips
            // the flag. Every place that stops the timer sets the view VISIBLE afterwards, because
            // a stop can land on an invisible phase.
            if(currentTimeView != null) {
                if(blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkState = !blinkState;
            }
        }
    });

    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the service position once per run and shows it formatted by TimeFormatter. A
            // position of -1 shows "0:00". The runnable reposts itself every 1000 ms only while
            // the service reports playing, so it ends on its own once playback pauses or stops.
            // onStop removes pending runs from currentTimeView.
            if(audioService != null) {
                if(seekBar != null) {
                    int pos = audioService.getPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying())
                        seekBar.postDelayed(positionUpdater, 1000);
                }
                else {
                    int pos = audioService.getPosition();
                    if(pos != -1)
                        setCurrentTime(TimeFormatter.format(pos));
                    else
                        setCurrentTime("0:00");

                    if(audioService.isPlaying())
                        currentTimeView.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    /**
     * Created with the activity, so it posts to the thread that built the activity. Task callbacks
     * use it to show or remove managed dialogs from that thread.
     */
    private final Handler handler = new Handler();

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Request to start the first track once a service and a playlist are both present. onCreate
     * clears it; refreshList and onServiceConnected act on it and reset it.
     */
    private boolean pendingAutoPlay;

    // Refresh menu item, options
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was asked for while refreshMenuItem was null, so onCreateOptionsMenu
     * can show it once the item exists. Saved across recreation.
     */
    private boolean progressRequested;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needsRefresh;
    /**
     * True when the playlist is built by Radio184981_PlaylistManager rather than directly from
     * resources. onStop saves the list only in this case, and onRestart resumes the manager's work
     * only in this case.
     */
    private boolean playlistExpandable;

    /**
     * Information for showing the Track Info dialog
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for id 2. It is kept so onPrepareDialog can fill the fields and
     * onSaveInstanceState can read the scroll position.
     */
    private View trackInfoView;
    /**
     * The lookup started for dialog 3. The progress dialog's cancel listener and onDestroy cancel
     * it; showTrackInfo and the asset error path clear it.
     */
    Cancellable trackInfoTask;
    // Stream URL whose track info was not available
    volatile String lastBadHtml;
    /**
     * Item whose info is being looked up. It is saved as a parcelable, so onCreate can tell that a
     * lookup was in progress and load the playlist with a zero max age instead of a day.
     */
    AudioItem pendingItem;

    // Playlist
    private Playlist playlist;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background task that brings the cache state of the playlist's tracks up to date.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground dereferences it without a null check.
         */
        Radio184981 radio;

        /**
         * Check the cache state of every track in the playlist.
         * @return Returns whether any cache entry changed
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if(radio.playlist != null && radio.cacheService != null) {
                // Both preferences are read once per run, so a change during the loop only takes
                // effect on the next run.
                boolean keepCache = CachePreferences.isKeepCache();
                boolean autoDownload = CachePreferences.isAutoDownload();

                // Let's see what's the item to pay attention to
                if(radio.audioService != null) {
                    // nowPlaying is an empty item when the service plays another list. currentItem
                    // is only used together with isPlayingThisPlaylist, so no track of this list
                    // is treated as current in that case.
                    boolean isPlayingThisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem nowPlaying = isPlayingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int size = radio.playlist.size();
                    for(int idx = 0; idx < size; ++idx) {
                        // Check whether we should cancel asap
                        if(isCancelled())
                            break;

                        AudioItem item = radio.playlist.getItem(idx);
                        if(item != null) {
                            String fromUri = item.url;
                            boolean currentItem = item.isSameTrack(nowPlaying);

                            // Tracks without a cache entry are skipped here; they can only be
                            // touched by the current-track block below.
                            if(radio.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(fromUri);

                                // An entry keeps its downloaded flag only when keepCache is on and
                                // a file exists at its cache path. In every other case the
                                // flag is cleared.
                                if(cacheItem.downloaded) {
                                    // Example: with keepCache off, every entry marked downloaded
                                    // is reset and changed becomes true, even if its file is still
                                    // on disk.
                                    boolean localCopyExists = false;

                                    if(keepCache) {
                                        if(radio.cacheService != null && fromUri != null && fromUri.length() > 0) {
                                            String path = radio.cacheService.getFilePath(fromUri);
                                            File file = new File(path);
                                            localCopyExists = file.exists();
                                        }
                                    }

                                    if(!localCopyExists) {
                                        radio.cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Entries queued for download start downloading only when
                                // auto-download is on and the track is downloadable and not live.
                                // The last argument is false, the same value the "Download only"
                                // menu action passes.
                                if(autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    // We don't download anything that's supposed to be streaming
                                    if(item.isDownloadable() && !item.stream.isLive())
                                        radio.cacheService.download(item.url, false, false);
                                }
                                else if(status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A track still marked PLAYING or STREAMING that is no longer
                                    // the service's current track of this list is set to STOPPED.
                                    // Example: the service moves from track 2 to track 3, so track
                                    // 2 becomes STOPPED here and track 3 gets its status below.
                                    if(!isPlayingThisPlaylist || !currentItem) {
                                        radio.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // If this is the current track we set its status.
                            if(isPlayingThisPlaylist && currentItem) {
                                if(radio.audioService.isPlaying()) {
                                    if(radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        radio.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }

                                else if(radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                // Without the audio service only the downloaded state is checked.
                else {
                    int size = radio.playlist.size();
                    for(int idx = 0; idx < size; ++idx) {
                        // Check whether we should cancel asap
                        if(isCancelled())
                            break;

                        AudioItem item = radio.playlist.getItem(idx);
                        if(item != null) {
                            String fromUri = item.url;
                            if(radio.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(fromUri);

                                if(cacheItem.downloaded) {
                                    boolean localCopyExists = false;
                                    if(keepCache) {
                                        if(radio.cacheService != null && fromUri != null && fromUri.length() > 0) {
                                            String path = radio.cacheService.getFilePath(fromUri);
                                            File file = new File(path);
                                            localCopyExists = file.exists();
                                        }
                                    }

                                    if(!localCopyExists) {
                                        radio.cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if(radio.playlist != null) {
                    AudioCacheService cache = radio.cacheService;
                }
            }

            // Boxed so it can travel through AsyncTask's Object result into onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Refreshes the list if the task found changes.
         *
         * @param result The result of the operation computed by {@link #doInBackground(Object[])}.
         */
        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. The adapter is notified only when the scan reported a change
            // and the list view still exists.
            Boolean changed = (Boolean)result;

            // Refresh the adapter if still attached and we found changes
            if(!isCancelled() && changed && radio.playlistView != null) {
                RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancelled and cleared in onStop, which stops the background scan when the screen is no
     * longer visible.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Get a description of what we're listening to, including track title,
     * and artist/album/year if supplied. If it's a remote item, it also includes the URI.
     * @param item The AudioItem to describe
     * @return Returns the text.
     */
    private String listeningToText(AudioItem item) {
        // Example: title "Song", artist "Band", no album, year "1999", remote item gives "Song
        // (Band, 1999) " followed by its URI. A non-empty result is then wrapped in the
        // listening_to string. A null item, or one with nothing to describe, yields "".
        String nowPlaying = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                nowPlaying = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the parts present are listed inside the parentheses. Examples: album "Live"
                // alone gives "Song (Live)", and artist "Band" with year "1999" gives "Song (Band,
                // 1999)".
                if(hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";

                    if(hasArtist) {
                        nowPlaying += artist;

                        if(hasAlbum)
                            nowPlaying += ", " + album;

                        if(hasYear)
                            nowPlaying += ", " + year;
                    }
                    else if(hasAlbum) {
                        nowPlaying += album;

                        if(hasYear)
                            nowPlaying += ", " + year;
                    }
                    else if(hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // The URL is added only for items that ask to show it, separated by a single
                // space.
                if(item.showsUrl()) {
                    if(nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.url;
                }
            }
            else {
                // Without a title the item's URL, if any, becomes the whole text before wrapping;
                // artist, album and year are ignored in this case.
                String uri = item.url;
                if(uri != null && uri.length() > 0)
                    nowPlaying = item.url;
            }
        }

        if(nowPlaying.length() > 0)
            nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * Records the request first, so the permission answer (which arrives later through
     * onRequestPermissionsResult) still knows the track. It then checks external storage write
     * permission. If the system suggests a rationale, a confirm dialog explains it before asking.
     * Otherwise the permission is requested directly, using the tone type as the request code.
     */
    private void handleRingtoneRequest(final int toneType, final int trackIndex) {
        pendingRingtoneType = toneType;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permission != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the rationale dialog drops the pending request, so a later
                        // permission result can't act on it.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the tone type stored above, which lets
                                // onRequestPermissionsResult map it back to a RingtoneManager
                                // type.
                                ActivityCompat.requestPermissions(
                                        Radio184981.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Ask for permission explaining why
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            }
            else {
                // Request permission from user
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, toneType);
            }
        }
        else {
            // Permission already granted: the tone type (1, 2 or 3, as in the context menu groups)
            // maps to the RingtoneManager constant. Any other value does nothing, and the pending
            // request is cleared in both cases.
            switch(toneType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /*
        Lifecycle methods
     */

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * This activity doesn't handle the custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Get the class names of the parent activities.
     * @return Returns an array of classnames as strings
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared ParentChecker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Each key written here is read back in onCreate, not in onRestoreInstanceState. The key
        // names must match on both sides.
        super.onSaveInstanceState(bundle);

        // Save savable items
        if(pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is captured only while the info dialog is open and its scroll view
        // exists. Otherwise no value is written, and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // Carrying the spinner request and refresh flags over lets a recreated activity show the
        // refresh action, and its spinner, once the menu is rebuilt.
        bundle.putBoolean("StartProgressWhenActionReady", progressRequested);
        bundle.putBoolean("NeedRefreshAction", needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing is restored here; onCreate reads the saved state instead.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the system calls this once per id until removeDialog, then
        // onPrepareDialog each time the dialog is shown. Id 2 is the info dialog and id 3 is the
        // progress shown during the lookup; any other id goes to the base class.
        Dialog dialog;

        switch(id) {
            // Track information
            case 2:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear the flag, so the saved state stops
                            // reporting the dialog as open and onPrepareDialog no longer fills it.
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

            // Progress while getting the track information
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the lookup and removes dialog 3. The
                // next showDialog(3) therefore creates a fresh dialog and onPrepareDialog starts a
                // new lookup. If no task is recorded, the cancel does nothing beyond closing the
                // dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo fields. The title falls back to the
        // track_has_no_title string. Artist, album, year, stream info and description each show
        // their heading, divider line and text only when their string is non-empty; otherwise all
        // three are GONE.
        if(2 == id) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading;
                View line;

                // Title
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Shoutcast information
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll into position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }

        else if(3 == id) {
            final AudioItem item = pendingItem;
            if(item != null) {
                // A live stream might have track info associated with the stream
                boolean isLiveStream = item.stream.isLive();
                if(isLiveStream) {
                    if(isNewBadHtml(item.url)) {
                        pendingItem = item;

                        TrackInfoListener<ShoutcastInfo> listener = new TrackInfoListener<ShoutcastInfo>() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                // A missing or empty result marks the URL as bad. Example: stream
                                // A fails, so lastBadHtml becomes A; a later request for A skips
                                // the network and shows the item's own data, while a request for
                                // stream B still fetches.
                                if(info == null || info == ShoutcastInfo.empty())
                                    lastBadHtml = item != null ? item.url : null;
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                lastBadHtml = item.url;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };

                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                    else {
                        // This URL failed before, so show what we have
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }

                // Could be a normal remote track or local track
                else {
                    pendingItem = item;

                    // The listener receives this activity and the item; its result handling lives
                    // in MetadataInfoListener.
                    MetadataInfoListener listener = new MetadataInfoListener(this, item);

                    // If the track is an asset, prepare a descriptor for the task,
                    // otherwise simply pass the track URI to the task to handle
                    if(item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String fromUri = item.url;
                            // Asset tracks are stored relative to the playlist folder, falling
                            // back to the same folder the builders use. Example: folder "F" and
                            // url "a.mp3" open "F/a.mp3". An empty or null folder leaves the url
                            // as it is.
                            String folder = playlist != null ? playlist.folder : "Radio184981/radio_playlist_651385_628627_184981";
                            if(folder != null && !"".equals(folder))
                                fromUri = folder + "/" + fromUri;

                            AssetFileDescriptor afd = getAssets().openFd(fromUri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch(IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;

                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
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
                // With no item to look up, the progress dialog is removed on the next pass through
                // the handler and the failure is reported to analytics.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the user no longer interacts with the activity.
     */
    @Override
    protected void onPause() {
        // The visible list position, playback state and current track are stored on every pause,
        // so refreshList can scroll back to the same row.
        super.onPause();
        savePosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the system is retaining state for a configuration change; onPause clears it
        // again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called as the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called when the activity is visible to the user.
     * This is usually followed by either a call to onResume() or onStop().
     */
    @Override
    protected void onStart() {
        // The service is bound at most once per start, guarded by serviceBound and bindPending.
        // The intent carries the START action and player type 3. BIND_AUTO_CREATE creates the
        // service if it isn't running.
        super.onStart();

        // Start the service
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if(!serviceBound && !bindPending) {
            bindPending = true;

            Intent intent = new Intent("com.mivorio.dev628627.app651385.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Initialize the audio receiver
        if(audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev628627.app651385.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev628627.app651385.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev628627.app651385.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev628627.app651385.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev628627.app651385.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // Initialize the ringtone receiver
        if(ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app651385.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // Initialize the playlist manager receiver
        if(playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Uses any service reference left from an earlier connection, because onStop doesn't clear
        // audioService. onServiceConnected calls this again once the new binding completes.
        updateNowPlaying();
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Expanded playlists are saved on stop unless the manager is still saving or expanding
        // one.
        if(playlistExpandable && !Radio184981_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds once a bind was requested, connected or not; bindPending is reset along with it.
        if(serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // onServiceConnected starts the blink again after the next bind if still paused.
        if(blinkTimer != null) {
            blinkTimer.stop();
            if(currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }
        if(currentTimeView != null)
            currentTimeView.removeCallbacks(positionUpdater);

        // Clean up some references to be on the safe side
        trackTitleView = null;
        seekBar = null;

        // Refresh progress merely shows when we're busy
        hideRefreshProgress();
    }

    /**
     * Perform any final cleanup before an activity is destroyed. This can happen either because the activity is
     * finishing (someone called finish() on it, or because the system is temporarily destroying this instance of the activity to save
     * space. You can distinguish between these two scenarios with the isFinishing() method.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any outstanding lookup and drops the item and service references held by this
        // instance.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-built playlists need catching up. An EXPANDED status expands again, a SAVED
        // status loads the saved file with a maximum age of 86400000 ms (24 hours), and any other
        // status does nothing.
        if(playlistExpandable) {
            AdManager.resume();

            // Continue with the playlist manager's last step
            PlaylistStatus status = Radio184981_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    handleRingtoneRequest(pendingRingtoneType, pendingTrackIndex);
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Apply the theme's colors to the player controls.
     * @param color The color to use, or -1 to take it from the toolbar theme
     */
    private void applyThemeColor(int color) {
        // Set the primary theme color
        if(color == -1) {
            int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(id != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, id);
                accentColor = ThemeUtils.getAccentColor(themeContext);
            }
        }
        else {
            accentColor = color;
        }

        // Set the color we use for lines and other variation
        // on top of the primary color
        accentColorVariant = accentColor;

        int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(id != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, id);
            accentColorVariant = ThemeUtils.getAccentColor(themeContext, accentColor);
        }

        // Make our controls blend in
        ImageView view = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps each icon's shape (its alpha) and fills it with the accent color.
        if(view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.pause);
        if(view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(accentColor);
        }

        // The time view
        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(accentColor);
        }

        view = (ImageView)findViewById(R.id.stop);
        if(view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    /*
        Options menu functionality
     */

    /**
     * Called by the android system whenever it creates the options menu to allow
     * last-second modification.
     * @param menu The menu where you can add your options.
     * @return Returns true if the options menu will be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is either pinned to the toolbar or removed, following showShareAction.
        // The refresh item is kept only when needsRefresh is set. In that case it is remembered,
        // and a spinner requested earlier is shown now. showRefresh is passed to the base class's
        // three-argument overload.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        boolean showRefresh = true;

        if(showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Show the spinning wheel if it was requested before the menu existed
            if(progressRequested)
                showRefreshProgress();
        }
        else {
            refreshMenuItem = null;

            // If we're not needing it we make sure it isn't displayed
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, showRefresh);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The MenuItem that was selected.
     *
     * @return boolean Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";

                // While the service is active, the share text uses its track title, unless the
                // title is the no_track placeholder, plus the item's URL when the item shows it.
                // Otherwise the playlist's current item is described by listeningToText. If both
                // give nothing, the text names the app for stationId.
                if(audioService != null && audioService.isActive()) {
                    String title = audioService.getTrackTitle();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);

                    AudioItem track = audioService.getCurrentItem();
                    if(track != null && track.showsUrl()) {
                        if(nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += track.url;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    nowPlaying = listeningToText(track);
                }

                if(nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));

                // Create a new Intent to specify the share action
                Intent activity = new Intent(Intent.ACTION_SEND);

                // Basic type
                activity.setType("text/plain");

                // The text to share
                activity.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(activity);

                handled = true;
                break;
            }

            // Stopping goes through a service intent; if no service reference exists the item is
            // still reported as handled.
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // The visible position is saved before the playlist is rebuilt. expandPlaylist
                // also shows the refresh spinner.
                savePosition();
                expandPlaylist();

                handled = true;
                Analytics.logEvent("Radio", "Refresh", "Radio184981");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;

            // handled stays false for the shuffle items, so super.onOptionsItemSelected also sees
            // them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists; otherwise the
                // base class gets them.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handle clicks on the player controls.
     * @param view The clicked view
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service and asks it to play the playlist's
            // current index, or 0 without a playlist. Before the service is connected, the click
            // does nothing.
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev628627.app651385.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    Analytics.logEvent("Radio", "Play", "Radio184981");
                }
            }
            else if(id == R.id.pause) {
                if(audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if(id == R.id.stop) {
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if(id == R.id.prev) {
                // When the service is playing this list it moves to the previous or next track
                // itself. Otherwise only the local playlist index moves, and the adapter is
                // redrawn so the highlighted row follows. Without a playlist an error message is
                // shown.
                if(isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                else if(playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(id == R.id.next) {
                if(isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(id == R.id.indicator_shuffle) {
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other stored
                // mode becomes SEQUENTIAL. A short message confirms the new mode.
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if(id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or repeat mode
                // counts as OFF, so the first tap sets ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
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

    /**
     * This hook is called whenever an item in a context menu is selected.
     *
     * @param item The context menu item that was selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position and the group id carries the action, as set in
        // onCreateTrackContextMenu.
        int position = item.getItemId();
        boolean retVal;

        // Items that carry no row position go straight to the base class.
        if(position == AdapterView.INVALID_POSITION)
            retVal = super.onContextItemSelected(item);
        else {
            int group = item.getGroupId();
            switch(group) {
                // Download and play
                case 11: {
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if(track != null && track.isDownloadable() && !track.stream.isLive()) {
                            if(cacheService != null)
                                cacheService.download(track.url, false, true);
                            else {
                                Intent intent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", track.url);
                                intent.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            Analytics.logEvent("Radio", "Play", "Radio184981");
                        }
                    }
                    break;
                }

                // Download only
                case 12: {
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if(track != null && track.isDownloadable() && !track.stream.isLive()) {
                            if(cacheService != null)
                                cacheService.download(track.url, false, false);
                            else {
                                Intent intent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", track.url);
                                intent.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancel download
                case 13: {
                    // Cancelling needs a bound cache service; there is no intent fallback for this
                    // action.
                    if(playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if(track != null)
                            cacheService.cancelDownload(track.url);
                    }
                    break;
                }

                // Delete the downloaded file
                case 19: {
                    // Deletes through the bound cache service when available, otherwise through a
                    // DELETE intent to AudioCacheService.
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if(track != null) {
                            if(cacheService != null)
                                cacheService.deleteCachedFile(track.url);
                            else {
                                Intent intent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", track.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Play from the beginning
                case 18: {
                    // If this row is the service's current track of this list, the service is
                    // reset and the stored progress zeroed. Otherwise only the stored progress is
                    // zeroed, which needs the cache service. The list is redrawn only when
                    // something changed.
                    if(audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if(isPlayingThisPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();

                            if(cacheService != null)
                                cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else if(cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Setting a tone takes two permission steps. Without write settings access,
                // requestWriteSettings opens the system screen and onActivityResult resumes.
                // handleRingtoneRequest then checks storage permission, which may resume through
                // onRequestPermissionsResult, before setAsRingtone runs.
                case 1:
                    if(ringtoneAllowed) {
                        if(canWriteSettings())
                            handleRingtoneRequest(1, position);
                        else
                            requestWriteSettings(1, position);
                    }
                    break;

                case 2:
                    if(notificationAllowed) {
                        if(canWriteSettings())
                            handleRingtoneRequest(2, position);
                        else
                            requestWriteSettings(2, position);
                    }
                    break;

                case 3:
                    if(alarmAllowed) {
                        if(canWriteSettings())
                            handleRingtoneRequest(3, position);
                        else
                            requestWriteSettings(3, position);
                    }
                    break;

                // Share
                case 4:
                    // The share text describes the chosen row through listeningToText, falling
                    // back to the app name when the row gives no text.
                    if(shareAllowed) {
                        Intent shareIntent = null;

                        // Retrieve the selected item to get name and title.
                        if(playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if(selectedItem != null) {
                                String listeningTo = listeningToText(selectedItem);
                                if(listeningTo.length() == 0)
                                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                // Stop
                case 17:
                    // Stop and pause act only on the row that is the service's current track of
                    // this list; any other row is ignored.
                    if(audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if(isPlayingThisPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Pause
                case 16:
                    if(audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if(isPlayingThisPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 14:
                    // Both play groups start the chosen row through playTrackAt and log the same
                    // analytics event.
                    playTrackAt(position);

                    Analytics.logEvent("Radio", "Play", "Radio184981");
                    break;

                case 15: {
                    playTrackAt(position);

                    Analytics.logEvent("Radio", "Play", "Radio184981");
                    break;
                }

                // Track info
                case 6:
                    // Storing the item and showing dialog 3 is all that happens here;
                    // onPrepareDialog starts the lookup for pendingItem.
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if(track != null) {
                            track.stream.isLive();
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    // Unknown groups return the base class result directly instead of passing
                    // through retVal.
                    return super.onContextItemSelected(item);
            }

            // Every known group reports the item as handled, even when a missing playlist or
            // service meant nothing was done.
            retVal = true;
        }

        return retVal;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Touch support for playlist rows.
     * @param position
     */
    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position >= 0) {
            playTrackAt(position);

            Analytics.logEvent("Radio", "Play", "Radio184981");
        }
    }

    /**
     * Touch support for context menu in playlist rows.
     * @param menu
     * @param position
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Before building the context menu we test whether we actually have an item selected
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneAllowed && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if(notificationAllowed)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if(alarmAllowed)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if(shareAllowed)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /*
       Broadcast receivers
    */

    /**
     * Receive information from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * <p>This method is called when a broadcast we have subscribed to comes in.</p>
         *
         * @param context This is the context in which the receiver is running.
         * @param intent  The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another screen's playback doesn't change these controls.
            String action = intent.getAction();

            // Only react while the service plays this activity's playlist
            if(isPlayingThisPlaylist()) {
                String state;

                if("com.mivorio.dev628627.app651385.broadcast.STATE_CHANGED".equals(action)) {
                    state = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws for any other string, including null.
                    AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
                    switch(audioState) {
                        // On Preparing the title is taken from the service and the controls show
                        // pause. Blinking stops with the time visible, and the seek bar and time
                        // restart at zero.
                        case Preparing: {
                            if(audioService != null)
                                setTrackTitle(audioService.getTrackTitle());

                            updateControls(true);

                            if(blinkTimer != null) {
                                if(currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if(seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        }

                        case Playing:
                            updateNowPlaying();

                            updateControls(true);

                            if(blinkTimer != null) {
                                if(currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case Paused:
                            // A paused player shows the play button and blinks the time view until
                            // playback resumes or stops.
                            updateControls(false);

                            if(blinkTimer != null)
                                blinkTimer.start();
                            break;

                        case Stopped:
                            // The seek bar is looked up again here because onStop released it.
                            if(seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);

                            // Handle the SeekBar, Pause button, and time view
                            if(seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");

                            updateControls(false);

                            if(blinkTimer != null) {
                                if(currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // After a stop the title is blanked, unless it already shows the
                            // no_track placeholder.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        default:
                            break;
                    }

                    // Redrawn after every state change so the row indicators follow the player.
                    // playlistView is assumed to exist here.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }

                // The position changed so we will update our position indicator
                else if("com.mivorio.dev628627.app651385.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;

                    if(seekBar != null) {
                        position = intent.getIntExtra("com.mivorio.dev628627.app651385.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        position = intent.getIntExtra("com.mivorio.dev628627.app651385.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }

                // The text to show in the title text view
                else if("com.mivorio.dev628627.app651385.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the no_track placeholder. If the service is stopped
                    // while a real title is shown, the new text is replaced with a blank, matching
                    // the Stopped handling above.
                    String text = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.NOW_PLAYING_TEXT");
                    if(text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else if(audioService != null) {
                        AudioService.PlaybackState audioState = audioService.getPlaybackState();
                        if(audioState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }

                    setTrackTitle(text);
                }

                // Handle error messages
                else if(!"com.mivorio.dev628627.app651385.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev628627.app651385.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.ERROR_MESSAGE");
                    if(error != null)
                        setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Handle broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * <p>This method is called when a broadcast we have subscribed to comes in.</p>
         *
         * @param context This is the context in which the receiver is running.
         * @param intent  The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handle broadcasts from the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * <p>This method is called when a broadcast we have subscribed to comes in.</p>
         *
         * @param context This is the context in which the receiver is running.
         * @param intent  The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev628627.app651385.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handle broadcasts from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * <p>This method is called when a broadcast we have subscribed to comes in.</p>
         *
         * @param context This is the context in which the receiver is running.
         * @param intent  The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the playlist was loaded properly, the list should be shown (refreshing it, too).
            if("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the list shown until now. A service with no playlist counts as a match.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get the playlist created by the manager
                Playlist audioPlaylist = Radio184981_PlaylistManager.getCurrentPlaylist();
                if(audioPlaylist != null) {
                    playlist = audioPlaylist;

                    // Set repeat and shuffle
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the service's position and playing state
                    syncWithService(playlist);

                    // Show whatever got put in the list
                    refreshList();

                    // Save the new list and the playback state
                    savePlaylist();

                    // Send the updated list to the service only if it was playing the same list
                    if(isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Make sure the UI is really in sync with the playback state.
                    updateNowPlaying();
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            // The loader task can't get the playlist, so build it again.
            else if("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that the list isn't saved here, because the
                // expand request asks the manager to save after expanding. The refresh spinner is
                // hidden even when no playlist came back.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get the playlist created by the manager
                Playlist audioPlaylist = Radio184981_PlaylistManager.getCurrentPlaylist();
                if(audioPlaylist != null) {
                    playlist = audioPlaylist;

                    // Set repeat and shuffle
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the service's position and playing state
                    syncWithService(playlist);

                    // Show whatever got put in the list
                    refreshList();

                    // Send the updated list to the service only if it was playing the same list
                    if(isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // We can always clear the progress action
                hideRefreshProgress();
            }

            // The playlist manager encountered an error
            else if(!"com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs handling: it hides the spinner. The STATUS extra must
                // name a PlaylistStatus constant, or valueOf throws.
                String errorName = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS");
                if(errorName != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(errorName);
                    switch(error) {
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

    /*
       Service access
    */

    private void savePlaylist() {
        // The manager takes the list from its shared current-playlist slot, so that slot must be
        // set before the service is started. The file name is the same one used for loading and
        // expanding.
        Intent intent = new Intent("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.action.SAVE", null, this, Radio184981_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", "Radio184981_playlist.json");
        Radio184981_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * loadPlaylist receives the maximum age the saved file may have. onCreate and onRestart pass
     * 86400000 ms (24 hours); onCreate passes 0 instead while the info dialog is open or a lookup
     * is pending.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.action.LOAD", null, this, Radio184981_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", "Radio184981_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev628627.app651385.Radio184981.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio184981_PlaylistManager.class);
        // Puts an empty list, carrying only folder and modes, in the manager's slot. The track
        // data arrives as resource array ids, which the manager uses to fill the list. A
        // PLAYLIST_EXPANDED broadcast then hands it back, and the spinner shows until then.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.folder = "Radio184981/radio_playlist_651385_628627_184981";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();

        // Put this playlist in the manager's storage area
        Playlist playlist = builder.build();
        Radio184981_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID", R.array.Radio184981_track_files);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio184981_track_titles);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio184981_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio184981_track_types);
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", "Radio184981_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Carry the service's current track and player state over to a newly loaded playlist
     * and hand that playlist to the service.
     * @param newPlaylist The loaded playlist
     */
    private void syncWithService(Playlist newPlaylist) {
        // Does nothing without a service or a new list. A service without a playlist simply
        // receives the new list.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.ensureLoaded();
                // By now the playlist field already holds the new list, so this compares the
                // service's list with it. If the lists differ and don't even match, the method
                // returns early and the service keeps its own list.
                if(!servicePlaylist.isEqualTo(playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is searched in the new list, first as an item and
                    // then by URL. Example: the service plays X but its index is -1, and X sits at
                    // row 6 of the new list, so row 6 becomes current. An index not found is not
                    // applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Try to find the current audio item, also by its URI
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                                index = newPlaylist.indexOf(currentItem.url);
                        }
                        else
                            index = -1;
                    }

                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copy the current state of the player
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void setAsRingtone(int position, int ringtoneType) {
        // External storage must be mounted before a tone can be set. The message names the tone
        // type through ringtoneTypeName, which accepts only the three RingtoneManager types.
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            // Live streams can't become tones, and a ringtone needs telephony. Any other valid
            // track is sent to SetRingtoneService with the item, the playlist folder and the tone
            // type.
            if(item != null) {
                // Make sure that we don't try to set something we can't, like a live stream
                if(item.stream.isLive())
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /*
        Playlist handling
     */

    /**
     * Show the playlist in the list view and restore the saved list position.
     */
    private void refreshList() {
        if(playlistView != null) {
            // The adapter is created the first time and reused afterwards with the new playlist.
            // The list then scrolls to the row savePosition stored, or row 0.
            if(playlistView.getAdapter() == null)
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio184981));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                if(adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(position);
            }

            // A pending auto-play starts the first track when the service is stopped, or paused on
            // another list. The && binds tighter than ||, so a stopped service starts whatever
            // list it held.
            if(pendingAutoPlay && playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist)
                    playTrackAt(0);

                pendingAutoPlay = false;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the local playlist and the shared preferences. commit
        // writes it synchronously before the optional message is shown.
        if(audioService != null)
            audioService.setRepeatMode(mode);

        if(playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The service's playlist object is updated too, which may be the same instance as the
        // local one after onServiceConnected adopted it.
        if(playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        // A stored mode wins. Without one, the playlist's mode is used, then the service's, and
        // SEQUENTIAL as a last resort. A stored name that isn't a ShuffleMode constant makes
        // valueOf throw.
        String saved = getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        if(saved != null)
            mode = Playlist.ShuffleMode.valueOf(saved);

        if(mode == null) {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Convert the ringtone type to string
     *
     * @param ringtoneType The type of ringtone.
     * @return Returns a string describing the tone type.
     * @throws IllegalArgumentException If the ringtone type is none of the three valid ones.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        String type;

        // Callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value
        // throws.
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return type;
    }

    /**
     * Save the currently visible position in the list to shared preferences.
     */
    private void savePosition() {
        if(layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible. The
            // playlist's playback state and current index are written with it, and the index may
            // be -1.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write settings permission, so writing counts as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Determine whether the device has telephony
     *
     * @return Returns true unless the device reports no phone type.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a PHONE_TYPE_NONE report
        // returns false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshProgress() {
        // Without a menu item yet, the request is only recorded; onCreateOptionsMenu shows the
        // spinner once the item exists.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressRequested = false;
        }
        else
            progressRequested = true;
    }

    private void hideRefreshProgress() {
        // Clears the spinner and any recorded request, so a later menu build doesn't show it
        // again.
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);

        progressRequested = false;
    }

    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the playlist is missing, or the service holds another
        // list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updateNowPlaying() {
        // Acts only when the service plays this list. The title is set only when trackTitleView is
        // null, which marks a title that must be refreshed. The time is shown, the position
        // updater is scheduled while playing, and the play and pause buttons are swapped.
        if(audioService != null && isPlayingThisPlaylist()) {
            if(audioService.isActive()) {
                if(trackTitleView == null)
                    setTrackTitle(audioService.getTrackTitle());

                int pos = audioService.getPosition();
                if(pos != -1)
                    setCurrentTime(TimeFormatter.format(pos));
                else
                    setCurrentTime("0:00");

                if(audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(positionUpdater, 1000);
            }
            else
                setCurrentTime("0:00");

            updateControls(audioService.isPlaying());
        }
    }

    private void showToast(String msg) {
        // Empty or null messages are ignored.
        if(msg != null && msg.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // One listener serves both buttons and tells them apart by its which argument; cancelling
        // the dialog goes to the cancel listener.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Show the track info dialog for an item
     * @param item The item to show information for.
     * @param info Shoutcast information block (from request for '/7.html').
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the lookup state at once. The dialog work is posted through the handler, so it
        // runs on the activity's thread even when the listener is called from elsewhere.
        trackInfoTask = null;
        pendingItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // A missing or empty result leaves only the item's title and an empty stream
                    // section, so onPrepareDialog hides that section.
                    if(info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // Description of track and stream
                        String lineSeparator = System.getProperty("line.separator");
                        String trackInfo = "";
                        String shoutcast = "";

                        // A song title from the stream is added after a blank line below the item
                        // title.
                        if(info.getSongTitle().length() > 0)
                            trackInfo = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        else
                            trackInfo = item.title;

                        // The stream section has lines for online or offline status, current and
                        // unique listeners, peak listeners, max listeners and bitrate, each joined
                        // by the system line separator.
                        shoutcast = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutcast += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoTitle = trackInfo;
                        trackInfoShoutcast = shoutcast;
                    }

                    // Artist, album and year are blanked, so their sections stay hidden; the
                    // description comes from the item and the scroll restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The listeners mark a failing URL before calling this method, so a failed
                    // lookup reports "Invalid 7.html" and a successful one reports "Valid 7.html".
                    if(isNewBadHtml(item.url))
                        Analytics.trackEvent("Radio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.trackEvent("Radio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewBadHtml(String html) {
        // True for any non-null value other than the last failing one; null gives false.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Set the time text in the time view.
     * @param time The string to display.
     */
    private void setCurrentTime(String time) {
        // The view is looked up lazily, because onStop releases some views and the controls come
        // from an inflated stub.
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Set the title that shows what is playing.
     * @param title The text to show in the text view
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view can't be found, so the saved state keeps the
        // text.
        statusText = title;

        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void requestWriteSettings(final int toneType, final int trackIndex) {
        pendingRingtoneType = toneType;
        pendingTrackIndex = trackIndex;

        // On OK the system write settings screen opens for this package, and the answer comes back
        // to onActivityResult with request code 50. Cancel, any other button or dismissing the
        // dialog drops the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev628627.app651385"));
                            Radio184981.this.startActivityForResult(intent, 50);
                            break;

                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Called with the user's answer to a permission request.
     * The request code is the context menu group of the requested tone type.
     *
     * @param requestCode  The request ID
     * @param permissions  List of permissions
     * @param grantResults Permission result (see PackageManager::PERMISSION)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the tone types passed by handleRingtoneRequest. A grant sets
        // the tone for the stored track. The pending request is cleared afterwards in every case,
        // including codes handled by the base class.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Start playing the specified track
     *
     * @param position
     */
    private void playTrackAt(int position) {
        // The playlist index moves first, and the item is then read through the adapter. Without a
        // bound service reference, only the index changes.
        if(playlist != null)
            playlist.setCurrentIndex(position);

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        if(adapter != null)
            audioItem = (AudioItem)adapter.getItem(position);

        if(audioItem != null && audioService != null) {
            // The service gets the playlist and a play intent for the row. trackTitleView is
            // cleared so the next updateNowPlaying writes the new title. If the connection was
            // lost while a service reference remains, the same intent is used to bind again, and
            // onServiceConnected refreshes the UI.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev628627.app651385.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            if(!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateNowPlaying();
        }
    }

    /**
     * Refresh the relevant player controls
     * @param isPlaying Whether we are playing or not
     */
    private void updateControls(boolean isPlaying) {
        // Pause is shown only while the service plays this list. In every other case the play
        // button is visible.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // Play button
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Pause button
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if(isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Initialize the activity UI
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio184981_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
            // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout. If
            // inflation returns null, the stub is hidden.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if(inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        // The data view
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // playlistView is used without a null check, so the layout must contain R.id.recycler.
        playlistView.setHasFixedSize(true);

        // Get a layout manager, store it, and set manager to control list layout
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if(stationId == -1)
            stationId = AppInfo.getThemeId(this);

        boolean waiting = false;

        if(savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote. A saved pendingItem means a lookup was
            // under way, which makes the playlist load below use a zero max age.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                waiting = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);

            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;

        // When the manager isn't busy, an expandable playlist is loaded from its saved file,
        // accepting a file up to 24 hours old unless the info dialog or a lookup needs 0. A plain
        // playlist is built here from the resource arrays and shown at once.
        if(!Radio184981_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio184981_track_types, R.array.Radio184981_track_files);
            if(playlistExpandable) {
                needsRefresh = true;
                loadPlaylist(!showingTrackInfo && !waiting ? 86400000L : 0L);
            }

            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio184981/radio_playlist_651385_628627_184981";
                Playlist.PlaylistBuilder tracksBuilder = builder.withTracks(this,
                    R.array.Radio184981_track_files,
                    R.array.Radio184981_track_titles,
                    R.array.Radio184981_track_descriptions,
                    R.array.Radio184981_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.className = getClass().getName();

                playlist = tracksBuilder.build();

                // Just show what is available
                refreshList();
            }
        }

        else {
            // The manager is already loading or expanding, so its results arrive through
            // PlaylistManagerReceiver after onStart. A fresh start still works out whether the
            // list is expandable, and the spinner shows if an expansion is running.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio184981_track_types, R.array.Radio184981_track_files);
                needsRefresh = playlistExpandable;
            }

            if(Radio184981_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        // Make sure our elements have the correct color.
        applyThemeColor(-1);
    }

    /**
     * Apply the toolbar colors to the player controls.
     * @param toolbarColor The color of the toolbar
     * @param accentColor The color to use for text and icons on the controls
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // The music controls need their own background color
        if(toolbarColor != -1) {
            // -1 means no toolbar color was found, so the controls keep their background. The
            // accent color goes to applyThemeColor, where -1 falls back to the toolbar theme.
            toolbarSwatchColor = toolbarColor;
            LinearLayout toolbar = (LinearLayout)findViewById(R.id.music_controls);
            if(toolbar != null)
                toolbar.setBackgroundColor(toolbarSwatchColor);
        }

        applyThemeColor(accentColor);
    }
}
