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

public class Radio184979 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Shared by every instance of this activity; its only use here is the reachability check in
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * Called with the toolbar palette; a backgroundColor of -1 means no background was found, so
     * only the control tint changes and the controls bar keeps its colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // The controls bar is looked up by the same id the ViewStub had in onCreate, because
            // the stub's inflated root keeps that id.
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // primaryColor is passed on unchanged, so -1 here makes applyToolbarColors fall back to
        // the theme accent.
        applyToolbarColors(primaryColor);
    }

    /**
     * File name the playlist manager saves to and loads from; both savePlaylist, loadPlaylist and
     * expandPlaylist send it as an extra.
     */
    static final String PLAYLIST_FILENAME = "Radio184979_playlist.json";
    /**
     * Cache file the cache service switches to as soon as it is connected, so its records stay
     * apart from other screens.
     */
    static final String CACHE_FILENAME = "Radio184979_cache.dat";

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Root of the track-info dialog, inflated once by onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Ids for the managed dialogs: DIALOG_TRACKINFO shows the result, DIALOG_GETTING_TRACKINFO is
     * the progress dialog whose preparation starts the lookup.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTING_TRACKINFO = 3;

    /**
     * Extra that tells the audio service which playlist index to play.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev628627.app651385.extra.TRACK_INDEX";

    /**
     * Stays -1 until onCreate fills it with the theme id; share falls back to the app name looked
     * up with this id.
     */
    int stationId = -1;
    /**
     * Together with pendingItemIndex this holds the sound action waiting on a permission; -1 in
     * either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Replaced in every onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and reused so a new message replaces the shown one.
     */
    private Toast statusToast = null;
    private int toolbarColor;
    /**
     * Starting tint until applyToolbarColors replaces it; it stays in use when the theme has no
     * toolbar_theme attribute.
     */
    private int accentColor = -536870913;
    private int themeColor = -536870913;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * be set after a disconnect.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so that onStart does not bind a second time while a
     * connection is still on its way; onStop unbinds when this or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * The sound flags gate both which context menu entries are added and whether the chosen entry
     * acts; they start false here, so those entries appear only once a flag is set true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = false;
    /**
     * Set by cacheConnection; when it is null, the download and delete actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * when null, onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Next visibility for the blinking time; it starts false, so the first blink tick hides the
     * time.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, which is the main thread, and used to
     * bring track-info results back onto it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * The trackInfo* values are written by showTrackInfo, read by onPrepareDialog when the info
     * dialog is shown, and carried through recreation in the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; set by the context menu's track-info action, read by the
     * progress dialog's preparation and cleared once a result is shown.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    Cancellable trackInfoTask;
    /**
     * URL of the last live item whose status lookup failed; isNewTrackInfo uses it to skip a
     * second remote lookup. It is volatile because the error callback writes it and the UI thread
     * reads it.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources describe a playlist that must be expanded by the playlist
     * manager rather than built directly.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are known; both
     * onServiceConnected and refreshList clear it after acting.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before the options menu existed, so
     * onCreateOptionsMenu can show it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved and restored with the
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; onPrepareDialog fills the dialog
     * only when it is set.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheDownloadHelper cacheHelper;
    private CacheSyncTask syncTask;

    /**
     * Views below are looked up lazily and cached; onStop drops the title and seek bar references
     * so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Blinks the current time while playback is paused
     */
    private RepeatingTask blinkHelper = new RepeatingTask(new Runnable() {
        // Toggles the time label each time the repeating task fires, so it flashes while paused;
        // callers reset it to VISIBLE after stopping the task.
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the audio service to update the playback position
     */
    private Runnable progressUpdater = new Runnable() {
        // Refreshes the seek bar and time from the service and reposts itself every 1000 ms only
        // while the service is playing, so it ends by itself on pause or stop.
        public void run() {
            if (audioService == null) {
                return;
            }

            boolean showTime = true;
            if (showTime) {
                if (seekBar != null) {
                    // A position of -1 means the service has none; the seek bar is still set to
                    // that value and the text shows 0:00.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The reposted callback is queued on the seek bar, which onStop clears
                        // with removeCallbacks.
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar the callback is queued on the time view instead;
                        // onStop removes it from both views.
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass that brings cache records in line with the files on disk and with the
     * player's state for each playlist item; it returns true when any record was changed, and
     * onPostExecute then redraws the list. The owner field must be set before execute, since every
     * field is read through it from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {
        Radio184979 owner;

        public final Boolean doInBackground(Object[] values) {
            boolean hasChanges = false;

            // With no playlist or no connected cache service nothing is checked and the result is
            // false.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean keepCache = CachePreferences.isKeepCache();
                boolean autoDownload = CachePreferences.isAutoDownload();

                if (owner.audioService != null) {
                    // When the service plays another playlist, an empty placeholder stands in for
                    // its current item; its comparison result never matters, because each later
                    // use of playerWithItem is paired with isSamePlaylist.
                    boolean isSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem playerItem;
                    if (isSamePlaylist) {
                        playerItem = owner.audioService.getCurrentItem();
                    }
                    else {
                        playerItem = AudioItem.empty();
                    }
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per item, so cancel(true) from onStop ends
                        // the loop at the next item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.url;
                        boolean playerWithItem = item.isSameTrack(playerItem);

                        // Check downloaded state
                        boolean cacheContains = owner.cacheService.contains(uri);
                        if (cacheContains) {
                            final CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // A record marked downloaded is cleared when keepCache is off or
                                // the file is gone; with keepCache false every downloaded record
                                // in the playlist is cleared.
                                boolean fileIsPresent = keepCache && owner.isCacheFilePresent(uri);
                                if (!fileIsPresent) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    hasChanges = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded only when auto-download is on and the
                            // item is downloadable and not a live stream, with the same flags as
                            // the menu's plain download.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.stream.isLive()) {
                                    owner.cacheService.download(item.url, false, false);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isSamePlaylist || !playerWithItem) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }
                        }

                        // check player state
                        if (isSamePlaylist && playerWithItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    hasChanges = true;
                                }
                                else {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    hasChanges = true;
                                }
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                hasChanges = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded-file check is done; player states are
                    // left as they are.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.url;
                        boolean cacheContains = owner.cacheService.contains(uri);
                        if (cacheContains) {
                            final CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileIsPresent = keepCache && owner.isCacheFilePresent(uri);
                                if (!fileIsPresent) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            return hasChanges;
        }

        /**
         * Runs on the main thread; the list is redrawn only when the task was not cancelled and at
         * least one record changed.
         */
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result && owner.recyclerView != null) {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        protected final void onCancelled() {
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On connect, the UI is refreshed and then the two playlists are reconciled: if the service
     * already holds a non-empty playlist that matches this one, its instance replaces ours so its
     * current index and state are kept; if it holds none or an empty one, ours is handed over; if
     * it holds a different one, it is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service; get() can yield null, which the later
            // null checks cover.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // updateNowPlaying does nothing unless the service is on this playlist.
            updateNowPlaying();
            if (audioService != null) {
                // Connecting while paused on this playlist restarts the blinking time, which
                // onStop had stopped.
                if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist == null || audioService == null) {
                return;
            }

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // service was active with a playlist
                if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance keeps the activity and service on the same
                    // object, so index changes made by either are seen by both.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }

            // A pending auto-play starts the first track now that the service is known, then is
            // cleared.
            if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache connection: on connect the service switches to this screen's cache file; on disconnect
     * the bound flag and cacheHelper are cleared while cacheService keeps its reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Moves the playlist to position, reads that row's item from the adapter and, when both the
     * item and the service exist, hands the playlist to the service and sends it a play intent
     * with the index. A position with no item returns after the index change and sends nothing.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem)adapter.getItem(position);
        }
        if (selectedItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(playIntent);

            // Clearing the cached title view makes the next updateNowPlaying set the title,
            // because it only writes the title when this reference is null.
            trackTitleView = null;

            // When not yet bound, the play intent is also used to bind; onServiceConnected then
            // refreshes the display.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whatever its playback state.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Copies the service's title, position and playing state into the controls, but only for this
     * playlist. The title is written only when the title view reference is null, which holds after
     * creation, after onStop and after playTrack. While playing, the progress poller is started
     * 1000 ms later.
     */
    private void updateNowPlaying() {
        if (audioService == null || !isPlaylistPlaying()) {
            return;
        }

        if (audioService.isActive()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getTrackTitle());
            }
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                setTimeText(TimeFormatter.format(seekPosition));
            }
            else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
        else {
            setTimeText("0:00");
        }

        // Buttons are refreshed whether or not the service is active.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Uses the shuffle mode saved under PLAYLIST_MODE in the shared AudioActivity preferences
     * first, then the playlist's mode, then the service's, then SEQUENTIAL. A saved name that is
     * not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String saved = getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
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
     * Brings the given playlist in line with the one held by the audio service
     * and hands it to the service.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // When the service's playlist differs from the `playlist` field but matches newPlaylist,
        // the current index is carried over: the service playlist's own index if it still points
        // at the service's current item, otherwise the position of that item, or of its URL, in
        // newPlaylist. For example, an index of 4 whose item matches the service's current item
        // gives 4; an index of -1 with the current URL found at 2 gives 2.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service is playing a different playlist, so it keeps that playlist and
                    // nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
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
                    // An index that is still -1 or out of range leaves newPlaylist's own index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist and the early
                // return was not taken.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, in which case newPlaylist is handed
            // over unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Only non-negative row indexes start playback.
        if (index >= 0) {
            playTrack(index);
            Analytics.logEvent("Radio", "Play", "Radio184979");
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist index;
     * onContextItemSelected decodes both. The track-info entry is added only when the row has an
     * item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the playlist index from the item id and the action from the group id; an id of -1 goes
     * straight to the base class. Groups 6 and 11 to 19 return true at once, groups 1 to 4 fall
     * through to the handled check, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone
                    if (canSetRingtone) {
                        // Below Android M canWriteSettings is always true, so the flow goes
                        // straight to the storage permission.
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_SET_RINGTONE, itemIndex);
                        }
                        else {
                            // The chosen action and row are stored and finished in
                            // onActivityResult once the user comes back from system settings.
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemIndex);
                        }
                    }
                    break;
                case 2:
                    // Notification
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_SET_NOTIFICATION, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, itemIndex);
                        }
                    }
                    break;
                case 3:
                    // Alarm
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_SET_ALARM, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, itemIndex);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (canShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                // describeTrack returns an empty string when the item has neither
                                // title nor URL, so the station name is shared instead.
                                String body = describeTrack(audioItem);
                                if (body.length() == 0) {
                                    String stationName = AppInfo.getAppName(this, stationId);
                                    body = getString(R.string.listening_to, stationName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, body);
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

                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            track.stream.isLive();
                            pendingTrack = track;
                            // showDialog calls onCreateDialog the first time and onPrepareDialog
                            // every time; the latter starts the lookup for pendingTrack.
                            showDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                    return true;
                }

                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        // Only downloadable items that are not live streams are fetched; without a
                        // bound cache service the request goes as a DOWNLOAD intent with the
                        // autoplay extra set true.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            Analytics.logEvent("Radio", "Play", "Radio184979");
                        }
                    }
                    return true;

                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        // Same as download-and-play but with autoplay false in both paths.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;

                case 13:
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // Cancelling needs a bound cache service; with none the action does
                            // nothing.
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    return true;

                case 14:
                case 15:
                    // Play
                    playTrack(itemIndex);
                    Analytics.logEvent("Radio", "Play", "Radio184979");
                    return true;

                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause acts only when the service is on this playlist and the row is its
                        // current track.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    return true;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        // Stop uses the same rule as pause: only the current track of the playlist
                        // the service is playing.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    return true;

                case 18:
                    // Restart
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current track the service is reset and the saved progress
                        // zeroed; for any other row only the saved progress is zeroed, which needs
                        // a bound cache service. The list is redrawn only when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                case 19:
                    // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deletion goes through the bound cache service when available,
                                // otherwise as a DELETE intent to AudioCacheService.
                                cacheService.deleteCachedFile(audioItem.url);
                            }
                            else {
                                Intent delIntent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delIntent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", audioItem.url);
                                startService(delIntent);
                            }
                        }
                    }
                    return true;

                default:
                    handled = false;
                    break;
            }

            if (handled) {
                return handled;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Repeat items act only when a playlist exists. Shuffle items change the mode but leave
     * handled false, so the base class also receives them. Share, refresh, go-to-current and stop
     * always report handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it once
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Radio", "Refresh", "Radio184979");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                // The share text is built from the now-playing title wrapped in listening_to,
                // skipped when it is the no_track text, plus the item URL after a space when the
                // item shows its URL; for title "X" with a visible URL the text is the wrapped "X"
                // followed by a space and the URL.
                String body = "";

                if (audioService != null && audioService.isActive()) {
                    String nowPlayingTitle = audioService.getTrackTitle();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
                        if (!nowPlayingTitle.equals(getString(R.string.no_track))) {
                            body = getString(R.string.listening_to, nowPlayingTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showsUrl()) {
                            if (body.length() > 0) {
                                body += " ";
                            }
                            body += currentItem.url;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeTrack already wraps its result in listening_to, so this branch does
                    // not wrap again.
                    body = describeTrack(playlist.getCurrentItem());
                }

                // With nothing to say about the track, the station's app name is shared instead.
                if (body.length() == 0) {
                    String stationName = AppInfo.getAppName(this, stationId);
                    body = getString(R.string.listening_to, stationName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    stopPlayback();
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Sends a stop intent to the service; nothing happens while no service is bound.
     */
    private void stopPlayback() {
        if (audioService != null) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
    }

    /**
     * Set the Radio mode to shuffle the list of tracks or to play them
     * in sequential order.
     *
     * @param shuffleMode The Shuffle mode
     * @param description A string presented to the user describing this mode
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String description) {
        // Both the activity's playlist and the service's are updated so the mode applies whichever
        // of them plays next.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Saved under PLAYLIST_MODE so getShuffleMode returns it for playlists built or loaded
        // later; commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Set the current playlist and audio service repeat mode
     *
     * @param newMode The new repeat mode
     * @param infoText A message shown to the user describing the new repeat mode
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String infoText) {
        // The service is told first and the playlist second, and the mode is then written under
        // REPEAT_MODE in the shared AudioActivity preferences.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (infoText != null && infoText.length() > 0) {
            showToast(infoText);
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the single reused toast gets the new text, so
     * quick toggles replace the message instead of queuing several.
     */
    private void showToast(String content) {
        if (content == null || content.length() == 0) {
            return;
        }

        if (statusToast == null) {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (statusToast != null) {
            statusToast.setText(content);
            statusToast.show();
        }
    }

    /**
     * These codes are both the permission request codes and the keys that choose the sound type
     * once storage permission is granted.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Check whether there is a telephony device (phone/sms)
     *
     * @return true unless the device reports no phone radio
     */
    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available; it is false only when the device
        // reports PHONE_TYPE_NONE.
        boolean hasTelephony = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            hasTelephony = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Helper that determines which label to use in the messages about setting sounds
     *
     * @param type The ringtone type
     * @return The string label for the sound type
     */
    private String getSoundTypeLabel(int type) {
        String label;
        // Only the three RingtoneManager types used by this screen are accepted; any other value
        // throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Stores the pending action, then asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles, while Cancel
     * or dismissing clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // write settings is a special permission -- need to get to advanced items
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent setWriteIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        setWriteIntent.setData(Uri.parse("package:com.mivorio.dev628627.app651385"));
                        startActivityForResult(setWriteIntent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // write settings is a *very* special permission
        boolean canWrite = true;
        // Before Android M the permission is granted at install time, so only newer versions ask
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 50 is the one used when opening the write-settings screen; the grant is read back
        // with canWriteSettings instead of from resultCode, and a grant resumes the stored action
        // at the storage step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    // We were waiting on a return from system settings
                    ensureStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                // Permission not granted
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending action so the permission callback can finish it. Without storage
     * permission it either shows a rationale dialog or requests directly and returns; with
     * permission it sets the sound at once and clears the pending state.
     */
    private void ensureStoragePermission(int requestCode, int itemIndex) {
        // The request code and item are kept so the permission callback can finish the action

        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Request storage permission to be allowed to store and set sounds

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The request uses pendingRequestCode, which holds the code stored
                                // when the rationale was shown, so onRequestPermissionsResult can
                                // tell which sound type to set.
                                ActivityCompat.requestPermissions(Radio184979.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            return;
        }
        else {
            // An unknown code sets nothing but still clears the pending state.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Done with this
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The grant result is matched to a sound type by request code and applied to the row stored in
     * pendingItemIndex. An empty grantResults array, as for an interrupted request, sets nothing.
     * The pending state is cleared on every path, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Needs mounted external storage, a valid row, a track that is not a live stream and, for
     * ringtones, a phone radio; each failing check shows its own toast. When all pass,
     * SetRingtoneService is started with the item, the playlist folder and the sound type.
     */
    private void setItemAsSound(int itemIndex, int type) {
        final boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!mounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
        else {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.stream.isLive()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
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
    }


    /**
     * Looks the time view up on first use and caches it; nothing is shown when the layout has no
     * such view.
     */
    private void setTimeText(String text) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup, so the saved state and the Stopped check see
     * the text even when no title view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Pause is shown only while playing this playlist; in every other case play is shown, so
        // with both buttons present exactly one is visible.
        boolean playActive = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playActive) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playActive) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @return A formatted string containing the description of the track and can
     * be used to present the name of the current track.
     */
    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year)" with only the fields present. For example, title
        // "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". Without a title the
        // URL is used, followed by nothing else. A non-empty result is wrapped in the listening_to
        // string; with nothing to description, the result is empty.
        String description = "";
        if (item != null) {
            if (item.title == null || item.title.length() <= 0) {
                if (item.url != null && item.url.length() > 0) {
                    description = item.url;
                }
            }
            else {
                description = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Not all fields exist for all tracks

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";

                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            description += album;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            description += year;
                        }
                    }
                    description += ")";
                }

                // Only titled items get the URL appended, after a space: title "Song" with artist
                // "A" and a visible URL gives "Song (A) " followed by the URL.
                if (item.showsUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.url;
                }
            }
        }

        // A non-empty description is wrapped in the listening_to string; otherwise the empty
        // string is returned so callers can choose their own fallback.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Clears the running task and pending item at once on the calling thread, then posts the
     * dialog work to the main-thread handler. It closes the progress dialog, builds the title and
     * status text, blanks artist, album and year so their sections are hidden, resets the scroll,
     * sets showingTrackInfo and then shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        trackInfoTask = null;
        pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACKINFO);
                    String delimiter = System.getProperty("line.separator");

                    // The status block is built only for a result other than the
                    // ShoutcastInfo.empty() instance, which is compared by reference.
                    if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
                        if (shoutcast.getSongTitle().length() > 0) {
                            // A known song title follows the item title after two line separators,
                            // so the dialog shows them as separate paragraphs.
                            trackInfoTitle = item.title + delimiter + delimiter + shoutcast.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // Any nonzero online value counts as online; the lines after it give
                        // listener counts and bitrate, one per line.
                        sb.append(shoutcast.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        sb.append(delimiter);
                        sb.append(getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners));
                        sb.append(delimiter);
                        sb.append(getString(R.string.metadata_peak_listeners, shoutcast.peakListeners));
                        sb.append(delimiter);
                        sb.append(getString(R.string.metadata_max_listeners, shoutcast.maxListeners));
                        sb.append(delimiter);
                        sb.append(getString(R.string.metadata_bitrate, shoutcast.bitrate));
                        trackInfoShoutcast = sb.toString();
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

                    // The flag must be set before showDialog, because onPrepareDialog leaves the
                    // dialog empty when it is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);

                    // After a failed lookup the error path has already stored the URL in
                    // lastBadHtml, so isNewTrackInfo is false here and the second analytics label
                    // is sent.
                    if (isNewTrackInfo(item.url)) {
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
     * Acts on service broadcasts only while the service is on this playlist. STATE_CHANGED updates
     * title, buttons, blinking and time for the named state and then redraws the list for every
     * state; POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED sets the
     * title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev628627.app651385.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.STATE");
                intent.getIntExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the name of a PlaybackState constant; valueOf throws
                // on any other name or on null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // Preparing already shows the pause button so the user can stop loading,
                        // and the time restarts at 0:00.
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null) {
                            if (timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up only here; elsewhere it is used only when
                        // already found.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            if (timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // On stop a real title is blanked, while the no_track text is left in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateNowPlaying starts the 1000 ms progress poller while playing.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null) {
                            if (timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            // Paused is the only state that starts the blinking time; every other
                            // handled state stops it and makes the time visible again.
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev628627.app651385.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing position extra is read as 0 and shown as the start of the track.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app651385.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app651385.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev628627.app651385.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a new text becomes "" unless the
                // current title is the no_track text: with statusText "Song" the title turns
                // blank, while with no_track showing the new text is displayed.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if (!"com.mivorio.dev628627.app651385.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev628627.app651385.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's current
     * playlist with repeat OFF and the saved shuffle mode, sync it with the service and redraw the
     * list; NOT_LOADED starts an expansion; ERROR_EXPANDING and EXPANDED end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev628627.app651385.Radio184979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one: sync is needed when the service has none or was on this
                // screen's previous playlist.
                boolean needSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist myPlaylist = Radio184979_PlaylistManager.getCurrentPlaylist();
                if (myPlaylist != null) {
                    playlist = myPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist may already hand the playlist over; the needSync step below
                    // also hands it over when the service had no playlist before.
                    syncPlaylist(playlist);
                    refreshList();

                    // The freshly loaded playlist is saved right away through the manager.
                    savePlaylist();

                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes the controls and restarts blinking when the service is paused on
                    // the new playlist.
                    updateNowPlaying();

                    if (audioService != null) {
                        if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }

            }
            else if ("com.mivorio.dev628627.app651385.Radio184979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found no usable saved file falls back to expanding the playlist from
                // the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev628627.app651385.Radio184979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist myPlaylist = Radio184979_PlaylistManager.getCurrentPlaylist();
                if (myPlaylist != null) {
                    playlist = myPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // No savePlaylist here: the expand request already asked the manager to save
                    // after expanding.
                    syncPlaylist(playlist);
                    refreshList();

                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress ends even when the manager has no playlist to give.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev628627.app651385.Radio184979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev628627.app651385.Radio184979.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // acts, by ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev628627.app651385.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout audio_main holds the list, the ad area and the stub for the radio controls.
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores the dialog and menu state, then chooses how to
     * obtain the playlist: when the playlist manager is idle an expandable playlist is loaded from
     * its saved file and a fixed one is built from the resource arrays and shown at once; when the
     * manager is busy its reply is awaited and only the refresh state is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio184979_activity_title);

        // The radio controls replace the stub; if inflation yields nothing the stub is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop all report to this activity's onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept when already set, so a value assigned before onCreate survives.
        if (stationId == -1) {
            stationId = AppInfo.getThemeId(this);
        }

        boolean trackInfoPending = false;
        // Restoring the track-info fields lets the managed dialogs, which the framework restores
        // with the activity, be filled again in onPrepareDialog.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup or an open info dialog makes the playlist load below use a maximum
            // age of 0, which takes the saved playlist whatever its age.
            trackInfoPending = pendingTrack != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown immediately, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play is off at each creation; no path in this method sets it.
        autoPlayPending = false;

        if (!Radio184979_PlaylistManager.isLoadingOrExpanding(this)) {
            // The expandable check inspects the track type and file arrays; an expandable playlist
            // also keeps the refresh action in the menu.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio184979_track_types, R.array.Radio184979_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload? If we're not showing track info...
                long maxDaysMillis = 24 * 1000 * 60 * 60;
                long maxAgeMillis = (showingTrackInfo || trackInfoPending) ? 0 : maxDaysMillis;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A fixed playlist is built here from the file, title, description and type arrays
                // in the station's asset folder, with the saved shuffle mode and repeat off.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio184979/radio_playlist_651385_628627_184979";
                builder = builder.withTracks(this, R.array.Radio184979_track_files, R.array.Radio184979_track_titles, R.array.Radio184979_track_descriptions, R.array.Radio184979_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // During a busy load after recreation the saved flags stand; only a fresh start works
            // them out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio184979_track_types, R.array.Radio184979_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running from before gets its progress indicator back, deferred
            // until the menu exists if need be.
            if (Radio184979_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the media stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * A primaryColor of -1 means no palette colour: the accent is taken from the theme named by
     * the toolbar_theme attribute, or keeps its previous value when there is none. themeColor is
     * worked out from the same theme with the accent as fallback. The accent then tints play,
     * pause, stop, the title and the time.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            accentColor = primaryColor;
        }
        themeColor = accentColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // This local lookup shadows the cached field and leaves the field untouched.
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saves everything onCreate restores: the pending lookup item, the last failed URL, the dialog
     * flag and contents, the menu flags and the title. The scroll offset is written only while the
     * info dialog is showing; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // Key names here must match the ones onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null) {
                trackInfoScrollY = trackInfoScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart: an EXPANDED status expands again, a
        // SAVED status loads the file if it is under 86,400,000 ms (one day) old, and any other
        // status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio184979_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds to the audio service, registers the three receivers and refreshes the controls; onStop
     * undoes each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The bind intent uses the START action and player type 3; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev628627.app651385.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app651385.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev628627.app651385.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev628627.app651385.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev628627.app651385.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev628627.app651385.broadcast.ERROR");
            // The DEFAULT category is added to each filter alongside its actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app651385.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app651385.Radio184979.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628627.app651385.Radio184979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app651385.Radio184979.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628627.app651385.Radio184979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app651385.Radio184979.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this returns at once; the connection callback repeats it.
        updateNowPlaying();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds, unregisters the receivers, stops blinking and polling and drops the
     * cached title view and seek bar so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio184979_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet; both flags
        // are then reset so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        // The time is made visible again in case it was stopped mid-blink while hidden.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The first fully visible row is saved on every pause so refreshList can scroll back to
        // it.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Cancels any track-info lookup so its callback finds no pending work, and drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The save intent carries only the file name; the playlist itself is passed to the manager
     * through setCurrentPlaylist, set before the intent is sent.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.mivorio.dev628627.app651385.Radio184979.PlaylistManager.action.SAVE", null, this, Radio184979_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio184979_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a maxAgeMillis of 0 takes
     * the saved playlist whatever its age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev628627.app651385.Radio184979.PlaylistManager.action.LOAD", null, this, Radio184979_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's folder and modes, sends it
     * the resource ids to expand from and asks it to save the result, then shows the refresh
     * progress until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev628627.app651385.Radio184979.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio184979_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio184979/radio_playlist_651385_628627_184979";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = this.getClass().getName();
        Radio184979_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID", R.array.Radio184979_track_files);
        expandIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio184979_track_titles);
        expandIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio184979_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio184979_track_types);
        expandIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, so position 0 is stored
            // instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            // These values go to this activity's own preferences, apart from the shared
            // AudioActivity preferences that hold the modes.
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
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Creates the adapter on first call, with this activity handling clicks and context menus, and
     * afterwards only swaps its playlist. It then scrolls to the saved position and, when
     * auto-play is pending and the service is known, may start track 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio184979));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A pending auto-play starts track 0 only when the service is stopped, or is
                // paused on another playlist. It is cleared in every case once the service is
                // known.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share item becomes an always-shown action only when showShareAction is set, otherwise it
     * is removed; the refresh item is kept and remembered only when needRefreshAction is set, and
     * a progress request made before the menu existed is shown now.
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument overload finishes the menu with this inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows the spinner in the refresh item, or, when the menu does not exist yet, records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner if the item exists and always drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The framework calls this once per id until removeDialog; later showDialog calls reuse the
     * dialog and only call onPrepareDialog. Closing the info dialog by OK or cancel clears
     * showingTrackInfo; cancelling the progress dialog stops the lookup only when one is running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case DIALOG_TRACKINFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;


            case DIALOG_GETTING_TRACKINFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                });
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo* fields each time it is shown, hiding the heading,
     * line and text of every empty section; after showTrackInfo the artist, album and year
     * sections are always hidden. For the progress dialog it starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACKINFO:
                // A dialog restored while no info is meant to show keeps its old contents.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                TextView metadataText;

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                metadataText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (metadataText != null) {
                        metadataText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (metadataText != null) {
                        metadataText.setText(trackInfoArtist);
                        metadataText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                metadataText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (metadataText != null) {
                        metadataText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (metadataText != null) {
                        metadataText.setText(trackInfoAlbum);
                        metadataText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                metadataText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (metadataText != null) {
                        metadataText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (metadataText != null) {
                        metadataText.setText(trackInfoYear);
                        metadataText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                metadataText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (metadataText != null) {
                        metadataText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (metadataText != null) {
                        metadataText.setText(trackInfoShoutcast);
                        metadataText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                metadataText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (metadataText != null) {
                        metadataText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (metadataText != null) {
                        metadataText.setText(trackInfoDescription);
                        metadataText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it happens after the text is laid out; the offset
                        // is 0 after a new lookup and the saved value after recreation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACKINFO:
                // Live streams query the remote status page unless their URL failed last time, in
                // which case empty info is shown at once. Other items read tags from an asset file
                // or from the URL.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.stream.isLive()) {
                        if (isNewTrackInfo(item.url)) {
                            pendingTrack = item;

                            TrackInfoListener<ShoutcastInfo> listener = new TrackInfoListener<ShoutcastInfo>() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }
                                @Override
                                public void onError(String url, int errorCode) {
                                    // The status page failed: its URL is skipped next time, and the item shows with empty info.
                                    lastBadHtml = item.url;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };

                            // The task is kept in trackInfoTask before it runs so a cancel from
                            // the progress dialog can reach it.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;

                            task.execute(item.url);
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrack = item;

                        // The helper shows the tags read from the file (title and description when there are none).
                        TrackInfoListener<TrackInfo> listener = new Radio184979$16(this, item);

                        // For an asset the path is the playlist folder, or the default folder
                        // without a playlist, followed by a slash and the item URL: folder
                        // "Radio184979/radio_playlist_651385_628627_184979" and URL "a.mp3" open
                        // "Radio184979/radio_playlist_651385_628627_184979/a.mp3".
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String itemPath = item.url;
                                String folder = this.playlist != null ? this.playlist.folder : "Radio184979/radio_playlist_651385_628627_184979";
                                if (folder != null && !"".equals(folder)) {
                                    itemPath = folder + "/" + itemPath;
                                }
                                task.execute(getAssets().openFd(itemPath));
                            }
                            catch (IOException e) {
                                // A missing asset clears the pending lookup and closes the
                                // progress dialog on the main thread, without showing the info
                                // dialog.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACKINFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.url);
                        }
                    }

                }
                else {
                    // With no pending item the progress dialog is closed at once and the case is
                    // counted in analytics.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACKINFO);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * False for a null URL or for the last URL whose lookup failed; only one failed URL is
     * remembered.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Play hands this playlist to the service and asks it to play the current index; pause and
     * stop go to the service. Previous and next are forwarded when the service is on this
     * playlist, otherwise they move the local index and redraw. The shuffle indicator toggles
     * between the two modes, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF, with a null mode treated as OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Class<? extends AudioService> serviceClass = this.audioService.getClass();
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, serviceClass);

                    // Index 0 is sent when there is no playlist; otherwise whatever index the
                    // playlist holds is sent.
                    int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra(EXTRA_TRACK_INDEX, playIndex);
                    playIntent.putExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 3);

                    startService(playIntent);
                    Analytics.logEvent("Radio", "Play", "Radio184979");
                }
            }
            else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    // Pause and the previous and next intents carry no index; the service applies
                    // them to what it is playing.
                    startService(new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (view.getId() == R.id.stop) {
                stopPlayback();
            }
            else if (view.getId() == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else  {
                    Toast.makeText(Radio184979.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (view.getId() == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else  {
                    Toast.makeText(Radio184979.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (view.getId() == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (view.getId() == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
     * True only when the cache service is bound, the URI is non-empty and the file at the cache
     * service's path for it exists; CacheSyncTask calls it from its worker thread.
     */
    private boolean isCacheFilePresent(String uri) {
        boolean fileExists = false;
        if (cacheService != null && uri != null && uri.length() > 0) {
            String path = cacheService.getFilePath(uri);
            File cached = new File(path);
            if (cached.exists()) {
                fileExists = true;
            }
        }
        return fileExists;
    }
}
