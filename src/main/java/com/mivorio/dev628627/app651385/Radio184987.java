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
 * Activity that is its own click listener for the transport buttons and its own track-click and
 * context-menu listener for PlaylistAdapter, so every user action comes back into the methods
 * below.
 */
public class Radio184987 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnItemContextMenuListener {
  /**
   * Context menu group IDs. onCreateTrackContextMenu stores the menu type as the item's group ID
   * and the track position as the item ID, and onContextItemSelected reads them back in the same
   * way.
   */
  private static final int MENU_RINGTONE = 1;
  private static final int MENU_NOTIFICATION = 2;
  private static final int MENU_ALARM = 3;
  private static final int MENU_TRACK_INFO = 6;
  private static final int MENU_DOWNLOAD = 11;
  private static final int MENU_SAVE_AS = 12;
  private static final int MENU_CANCEL = 13;
  private static final int MENU_PLAY  = 14;
  private static final int MENU_DELETE = 15;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_SKIP = 18;
  private static final int MENU_CLEAR = 19;
  private static final int MENU_SHARE = 4;
  /**
   * Request codes used both with requestPermissions and as the value kept in pendingRequestCode.
   * They match the ringtone menu IDs one to one, so REQUEST_RINGTONE maps to
   * RingtoneManager.TYPE_RINGTONE in requestStoragePermission and onRequestPermissionsResult.
   */
  private static final int REQUEST_RINGTONE = 1;
  private static final int REQUEST_NOTIFICATION = 2;
  private static final int REQUEST_ALARM = 3;
  /**
   * Passed to startActivityForResult for the system write-settings screen and matched again in
   * onActivityResult.
   */
  private static final int REQUEST_PERMISSION_TO_WRITE_SETTINGS = 50;
  /**
   * IDs for the managed showDialog/onCreateDialog/onPrepareDialog dialogs: the finished info view
   * and the indeterminate progress shown while info is fetched.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  private static boolean defaultFlag = true;
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * -1 means "not yet resolved". onCreate replaces it with AppInfo.getThemeId, and the share
   * fallback text uses it to look up the app name.
   */
  int themeId = -1;
  /**
   * Track info dialog contents. They are filled by showTrackInfo or by the tag reader callback,
   * read by onPrepareDialog, and saved and restored through the instance state bundle so the
   * dialog survives recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO)
   * because onPrepareDialog reads it to start the fetch, and it is saved in the bundle so a
   * recreated activity restarts the fetch.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  /**
   * URL of the last live stream whose info request failed. onPrepareDialog skips a new network
   * request for that URL and shows the item's own data instead.
   */
  volatile String lastBadHtml;
  private CacheUpdateTask cacheTask;
  /**
   * True when the resource arrays describe a playlist that must be expanded by the playlist
   * manager. It gates the save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, playback of track 0 starts once both the playlist and the service are ready, either
   * in onServiceConnected or in refreshList. Both places reset it after use.
   */
  private boolean pendingAutoPlay;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when showRefreshProgress runs before the options menu exists. onCreateOptionsMenu shows
   * the spinner once the refresh item is found.
   */
  private boolean progressPending;
  /**
   * Decides whether the refresh action stays in the options menu. It is true only for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  /**
   * Last text put on the title line. The Stopped handling compares it with the no_track string to
   * decide whether to blank the title, and it is saved in the instance state.
   */
  private String statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private Playlist playlist;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  /**
   * -1 means no ringtone request is pending. Together with pendingTrackIndex it carries the menu
   * choice across the permission dialog and the settings screen, and every exit path resets both
   * to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Background color reported by onToolbarSwatchReady, applied to the music controls strip.
   */
  private int swatchColor;
  private PlayerType streamType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Initial color for the controls. It is kept only when applyToolbarColors gets -1 and the
   * toolbar theme attribute resolves to 0.
   */
  private int toolbarColor = -536870913;
  private int accentColor = -536870913;
  private View trackInfoView;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * serviceBound is true only between onServiceConnected and a disconnect or onStop. bindRequested
   * stops onStart and playTrack from binding twice before the connection arrives.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Switches for the per-track context menu entries. Each is checked again in
   * onContextItemSelected, so an entry whose switch is false does nothing even if it is shown.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * Pins the share action to the toolbar when true. When false, onCreateOptionsMenu removes it.
   */
  private boolean shareMenuShown = false;
  /**
   * Visibility that the next blinker tick applies to the time text. It is flipped on every tick,
   * so the text alternates between shown and hidden.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  /**
   * Display rotation taken in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Connection to AudioService. On connect it takes the service from the binder's reference,
   * refreshes the now-playing line, resumes the paused blink and reconciles the service playlist
   * with this screen's playlist.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      serviceBound = true;
      Radio184987.this.updateNowPlaying();
      // A paused service is shown by blinking the elapsed time, which restarts here because onStop
      // stopped the blinker.
      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (blinker != null) {
            blinker.start();
          }
        }
      }
      // Make sure the audio service playlist matches our playlist
      if (playlist != null && audioService != null) {
        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist == null || svcPlaylist.size() == 0) {
          // If the service playlist is empty, restore it from our playlist without starting playback
          audioService.setPlaylist(playlist);
          // The same playerType value is set at every place this activity hands a playlist to the
          // service.
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else {
          // When the service already plays this playlist source, its instance is adopted so the
          // current index and state shown in the list match the service. A different non-empty
          // playlist in the service is left alone.
          if (playlist.isSameAs(svcPlaylist)) {
            playlist = svcPlaylist; // Use the service playlist instead of our own
            audioService.playerType = 3; // Streaming playlist
            audioService.setAutoPlay(false); // Don't start playing yet
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(svcPlaylist);
            }
          }
        }
        // Autoplay can only start here once both the playlist and the service exist; refreshList
        // covers the case where the playlist arrives after the service.
        if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared here. audioService keeps its last reference until onDestroy, and
      // bindRequested stays true, so onStart does not rebind until onStop has reset it.
      serviceBound = false;
    }
  };
  private CacheDownloadHelper cacheHelper;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * Connection to AudioCacheService. cacheService is used by the download, cancel, skip and clear
   * menu actions and by CacheUpdateTask. When it is null, those actions either fall back to
   * service intents or do nothing.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheBound = true;
      // Points the cache service at this screen's own cache file as soon as it is bound.
      cacheService.switchCache("Radio184987_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheHelper = null;
    }
  };
  /**
   * Blinks the elapsed time while playback is paused. Each run flips currentTimeView between
   * VISIBLE and INVISIBLE. Every stop path also sets the view back to VISIBLE so it is not left
   * hidden.
   */
  private RepeatingTask blinker = new RepeatingTask(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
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
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Refreshes the seek bar and the elapsed-time text from the service position. It reposts itself
   * after 1000 ms only while the service reports playing, so the loop ends by itself on pause or
   * stop. onStop removes it from both views it may be posted on.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int msEllapsed = audioService.getPosition();
          // A position of -1 means no position is known, and the text falls back to "0:00". For
          // example, 83000 ms is formatted by TimeFormatter.
          if (msEllapsed != -1) {
            seekBar.setProgress(msEllapsed);
            String time = TimeFormatter.format(msEllapsed);
            setTimeText(time);
          }
          else {
            seekBar.setProgress(msEllapsed);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          int msEllapsed = audioService.getPosition();
          if (msEllapsed != -1) {
            String time = TimeFormatter.format(msEllapsed);
            setTimeText(time);
          }
          else {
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
   * Turns audio service broadcasts into screen updates. Every action is ignored unless the service
   * is playing this screen's playlist, so broadcasts about another screen's playlist cannot change
   * these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingThisPlaylist()) {
        if ("com.mivorio.dev628627.app651385.broadcast.STATE_CHANGED".equals(action)) {
          String sState = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.STATE");
          intent.getIntExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 0);
          // The state extra must be the name of an AudioService.PlaybackState constant. valueOf
          // throws for a null or unknown name.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
          switch (state) {
          // Preparing shows the new track title, switches to the pause button, stops any pause
          // blink and resets the progress to zero before the first position arrives.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }
            updatePlayControls(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Playing:
            updateNowPlaying();
            updatePlayControls(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Stopped:
            // The seek bar may have been dropped in onStop, so it is looked up again before it is
            // reset.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayControls(false);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // After a stop, the title is blanked unless it already shows the no_track text.
            // NOW_PLAYING_TEXT_CHANGED uses the same test, so a stopped player does not bring back
            // the old title.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Paused shows the play button and starts the time blink. Playing, Preparing and Stopped
          // stop the blink again.
          case Paused:
            updatePlayControls(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          default:
            break;
          }
          // Redraws all rows so per-row state follows the new playback state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev628627.app651385.broadcast.POSITION_CHANGED".equals(action)) {
          // Position broadcasts update the time even when the seek bar is not present. The
          // position extra defaults to 0 ms.
          if (seekBar != null) {
            int msEllapsed = intent.getIntExtra("com.mivorio.dev628627.app651385.extra.SEEK_POSITION", 0);
            seekBar.setProgress(msEllapsed);
            String time = TimeFormatter.format(msEllapsed);
            setTimeText(time);
          }
          else {
            int msEllapsed = intent.getIntExtra("com.mivorio.dev628627.app651385.extra.SEEK_POSITION", 0);
            String time = TimeFormatter.format(msEllapsed);
            setTimeText(time);
          }
        }
        else if ("com.mivorio.dev628627.app651385.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.NOW_PLAYING_TEXT");
          // A null or empty text falls back to the no_track string. Otherwise the text is blanked
          // only when the service is stopped and the title line shows something other than
          // no_track.
          if (text == null || text.length()==0) {
            text = getString(R.string.no_track);
          }
          else {
            if (audioService != null) {
              AudioService.PlaybackState state = audioService.getPlaybackState();
              if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                text = "";
              }
            }
          }
          setTrackTitle(text);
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

  /**
   * Handles playlist manager results. LOADED and EXPANDED replace the playlist and push it to the
   * list and to the service. NOT_LOADED starts an expansion from resources. ERROR only ends the
   * refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean synced = false;
      if ("com.mivorio.dev628627.app651385.Radio184987.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // "synced" is computed before the playlist field is replaced: the service counts as
        // following this screen when it has no playlist or plays the same source as the old one.
        if (audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSameAs(playlist))) {
          synced = true;
        }
        // Repeat is reset to OFF on each load, and shuffle comes from the saved preference through
        // getPlaylistMode.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        // The manager exposes its result through a static current playlist rather than an extra. A
        // null result leaves the existing playlist in place.
        Playlist newPlaylist = Radio184987_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshList();
          // A loaded playlist is written back through the manager right away. The EXPANDED branch
          // below does not save here, because expandPlaylist asks the manager to save after
          // expanding.
          savePlaylist();
          if (synced) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlaying();
          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinker != null) {
                blinker.start();
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev628627.app651385.Radio184987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be used, so the playlist is rebuilt from the resource arrays,
        // and the spinner stays until EXPANDED or ERROR arrives.
        expandPlaylist();
      }
      else if ("com.mivorio.dev628627.app651385.Radio184987.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSameAs(playlist))) {
          synced = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Radio184987_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshList();
          if (synced) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner is hidden even when the manager returned no playlist.
        hideRefreshProgress();
      }
      else if ("com.mivorio.dev628627.app651385.Radio184987.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      }
      else if ("com.mivorio.dev628627.app651385.Radio184987.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // The status extra must be a PlaylistStatus constant name; valueOf throws otherwise.
          // Only ERROR_EXPANDING has a visible effect.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
   * This builds the "listening to" text from the title and any of album, artist and album artist,
   * in that order. For example, "Song", album "A", artist "B" gives "Song (A, B)". Album "A" with
   * album artist "C" gives "Song (A, C)". The item URL is appended after a space when it is
   * sharable. Without a title, the URL alone is used. A null item, or one with neither title nor
   * URL, gives empty text, which is not wrapped.
   */
  private String getNowPlayingText(AudioItem audioItem) {
    String text = "";
    if (audioItem != null) {
      AudioItem item = audioItem;
      String trackName = "";
      if (item.title != null && item.title.length() > 0) {
        boolean hasAlbumName = false;
        boolean hasArtistName = false;
        boolean hasAlbumArtistName = false;
        trackName = item.title;
        String album = item.album;
        String artist = item.artist;
        String albumArtist = item.year;
        if (album != null && album.length() > 0) {
          hasAlbumName = true;
        }
        if (artist != null && artist.length() > 0) {
          hasArtistName = true;
        }
        if (albumArtist != null && albumArtist.length() > 0) {
          hasAlbumArtistName = true;
        }
        if (hasAlbumName || hasArtistName || hasAlbumArtistName) {
          trackName = trackName + " (";
          if (hasAlbumName) {
            trackName = trackName + album;
            if (hasArtistName) {
              trackName = trackName + ", " + artist;
            }
            if (hasAlbumArtistName) {
              trackName = trackName + ", " + albumArtist;
            }
          }
          else if (hasArtistName) {
            trackName = trackName + artist;
            if (hasAlbumArtistName) {
              trackName = trackName + ", " + albumArtist;
            }
          }
          else if (hasAlbumArtistName) {
            trackName = trackName + albumArtist;
          }
          trackName = trackName + ")";
        }
        if (item.showsUrl()) {
          if (trackName.length() > 0) {
            trackName = trackName + " ";
          }
          trackName = trackName + item.url;
        }
      }
      else if (item.url != null && item.url.length() > 0) {
        trackName = item.url;
      }
      text = trackName;
    }
    // Text is wrapped in the listening_to format only when something was found. For example, title
    // "Song" with artist "B" becomes the listening_to string filled with "Song (B)".
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Runs a ringtone, notification or alarm action once storage permission is held. The request is
   * stored first so any result callback can find it. It takes one of three paths: a rationale
   * dialog whose OK button asks for the permission, a direct system request answered in
   * onRequestPermissionsResult, or an immediate setRingtone when already granted.
   */
  private void requestStoragePermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user; the permission is requested once the user confirms.

        String msg = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dlg, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // Request the permission
              ActivityCompat.requestPermissions(Radio184987.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingRequestCode);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              // Cancel, or any other button, drops the pending request so a later callback cannot
              // act on it.
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dlg) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(msg, listener, cancelListener);
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    }
    else {
      // Permission already granted: the action runs now, and the pending fields are cleared
      // because no callback will come.
      switch (requestCode) {
      case REQUEST_RINGTONE:
        setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_NOTIFICATION:
        setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_ALARM:
        setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file. maxAgeMillis bounds the age
   * of a saved file the manager should accept; callers pass 86400000 ms (24 hours) or 0. The
   * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev628627.app651385.Radio184987.PlaylistManager.action.LOAD",
        null,
        this,
        Radio184987_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME",
        "Radio184987_playlist.json");
    intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Final step of the info fetch for live streams and for items whose tags could not be read. It
   * clears the task and pending item, then builds the dialog fields on the handler's thread, where
   * the progress dialog is removed and the info dialog shown.
   */
  private void showTrackInfo(final AudioItem item,
                             final ShoutcastInfo info)
  {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          Radio184987.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
          String lineSeparator = System.getProperty("line.separator");
          // Stream statistics are built only when info is non-null and not the object returned by
          // ShoutcastInfo.empty(), compared by reference. Otherwise the dialog shows only the item
          // title and description.
          if (info != null && info != ShoutcastInfo.empty()) {
            // A non-empty song title is added after a blank line. For example, item title
            // "Station" and song "Tune" give "Station", an empty line, then "Tune".
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }
            trackInfoShoutcast = "";
            // One line each for online state, current and unique listeners, peak, maximum and
            // bitrate, joined with the platform line separator and with no trailing separator
            // after the bitrate.
            trackInfoShoutcast +=
                (info.online != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline))
                    + lineSeparator;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                info.currentListeners,
                info.uniqueListeners) + lineSeparator;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                info.peakListeners)
                + lineSeparator;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);

          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are cleared so onPrepareDialog hides those sections for this
          // kind of info.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          // The analytics label depends on whether the URL differs from lastBadHtml. A null URL
          // counts as not new.
          if (isNewBadHtml(item.url)) {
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
   * Applies the shuffle mode to the screen playlist and to the service playlist, then stores its
   * name under PLAYLIST_MODE, which getPlaylistMode reads first on later loads. commit writes
   * synchronously so an immediate read sees the new value. A null or empty message shows no toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist svcPlaylist = null;
    if (audioService != null) {
      svcPlaylist = audioService.getPlaylist();
    }
    if (svcPlaylist != null) {
      svcPlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Same pattern for repeat. The service receives the mode through its setter, and the name is
   * stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * One click listener serves both buttons and tells them apart by the which argument. The cancel
   * listener covers back-press and outside-touch dismissal, which fire no button click.
   */
  private void showConfirmDialog(String msg,
                                 DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener)
  {
    android.support.v7.app.AlertDialog.Builder builder;
    builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(msg)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener);
    android.support.v7.app.AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Shows exactly one of play or pause. Pause is shown only when the caller reports playing and
   * the service plays this playlist, so playback of another playlist leaves play visible here.
   */
  private void updatePlayControls(boolean isPlaying) {
    boolean playingThisTrack = isPlaying && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playingThisTrack) {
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
      if (playingThisTrack) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True when the URL is non-null and differs from the last URL whose info request failed. Only
   * the most recent failure is remembered, so after another URL fails the first one is tried
   * again.
   */
  private boolean isNewBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * One Toast is created lazily and reused, so a new message replaces the text of the current
   * toast rather than queueing another one.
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
   * Shown when Settings.System.canWrite is false. OK opens the system screen that grants
   * write-settings access to this package, and onActivityResult continues with the storage
   * permission step using the stored request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    String msg = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dlg, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // The package URI makes the settings screen open directly on this app's entry.
          intent.setData(Uri.parse("package:com.mivorio.dev628627.app651385"));
          startActivityForResult(intent, REQUEST_PERMISSION_TO_WRITE_SETTINGS);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dlg) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(msg, listener, cancelListener);
  }

  /**
   * Looks the time view up lazily because it lives in the stub inflated in onCreate and the field
   * may still be null.
   */
  private void setTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Colors the play, pause and stop icons and the title and time text. A color of -1 means "take
   * the toolbar theme's accent". accentColor is then derived from the same theme with toolbarColor
   * as its fallback.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (resId != 0) {
        toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId));
      }
    }
    else {
      toolbarColor = color;
    }
    accentColor = toolbarColor;
    int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (resId != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), toolbarColor);
    }
    ImageView imageView;
    imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(toolbarColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(toolbarColor);
    }
    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Every title change goes through here so statusText always matches what was last set, which the
   * Stopped logic and the instance state depend on.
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

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index holds an item,
   * the item is not a live stream, and, for the ringtone type only, that the device has telephony.
   * It then hands the item, playlist folder and sound type to SetRingtoneService. Each failed
   * check shows its own long toast.
   */
  private void setRingtone(int trackIndex, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem != null) {
          if (audioItem.stream.isLive()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          }
          else {
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();

            }
            else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        }
        else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Starts playback of one track. It marks the index as current, reads the item through the
   * adapter, whose positions equal playlist indices, and sends the play action with the index.
   * Nothing is sent when the adapter has no item or the service is not bound.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null) {
      int itemPosition = trackIndex;
      audioItem = (AudioItem)adapter.getItem(itemPosition);
    }
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev628627.app651385.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Dropping the cached title view makes updateNowPlaying set the title again, because it
      // writes the title only when trackTitleView is null.
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        // The play intent also starts the binding if there is no connection yet;
        // onServiceConnected then refreshes the now-playing line.
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateNowPlaying();
      }
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String typeName = null;
    switch (ringtoneType) {
    case RingtoneManager.TYPE_RINGTONE:
      typeName = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      typeName = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      typeName = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeName;
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays. Before starting
   * the service it sets an empty playlist carrying the folder, modes and class name as the
   * manager's current playlist, for the manager to fill. The result arrives as PLAYLIST_EXPANDED
   * or ERROR, and the spinner started here is hidden by either.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev628627.app651385.Radio184987.PlaylistManager.action.EXPAND",
        null,
        this.getApplicationContext(),
        Radio184987_PlaylistManager.class);

    Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
    plBuilder.folder = "Radio184987/radio_playlist_651385_628627_184987";
    plBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    plBuilder.shuffleMode = getPlaylistMode();
    plBuilder.repeatMode = Playlist.RepeatMode.OFF;
    plBuilder.className = this.getClass().getName();
    Radio184987_PlaylistManager.setCurrentPlaylist(plBuilder.build());

    intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio184987_track_files);
    intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio184987_track_titles);
    intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio184987_track_descriptions);
    intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio184987_track_types);
    intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME",
        "Radio184987_playlist.json");
    // The manager also saves the expanded playlist to the same file name that loadPlaylist reads.
    intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Shows the current playlist, creating the adapter on first use and swapping its playlist
   * afterwards, then scrolls to the row index saved by savePreferences (0 when none was saved).
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this,
            this,
            this,
            playlist,
            R.layout.audio_list_row_radio184987));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      // Restore previous scroll position
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int idx = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(idx);
        }
      }
      if (pendingAutoPlay && playlist != null && audioService != null) {
        boolean synced = playlist.isSameAs(audioService.getPlaylist());
        // && binds tighter than ||, so autoplay happens when the service is stopped, or when it is
        // paused on a different playlist. A service paused on this playlist keeps its position.
        if (audioService.isStopped()
            || audioService.isPaused() && !synced) {
          playTrack(0);
        }
        pendingAutoPlay = false;
      }
    }
  }

  /**
   * Chooses shuffle mode by priority: the saved PLAYLIST_MODE preference, then the current
   * playlist, then the service, then SEQUENTIAL. A stored name must match a ShuffleMode constant,
   * because valueOf throws otherwise.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app651385.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      String name = prefs.getString("PLAYLIST_MODE", null);
      if (name != null) {
        mode = Playlist.ShuffleMode.valueOf(name);
      }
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
   * Saves the first fully visible row, with -1 (no fully visible row) mapped to 0, plus the
   * playlist state and current index, in this activity's private preferences. refreshList reads
   * listIndex back.
   */
  private void savePreferences() {
    if (layoutManager != null) {
      int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (idx == -1) {
        idx = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", idx);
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
   * True only when the service is bound and plays the same playlist source as this screen. Most
   * playback UI updates are gated on it.
   */
  private boolean isPlayingThisPlaylist() {
    if (audioService == null) {
      return false;
    }
    if (playlist == null) {
      return false;
    }
    return playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before Android M the write-settings permission is granted at install, so the check passes
   * without asking.
   */
  private boolean canWriteSettings() {
    boolean allow = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      allow = Settings.System.canWrite(this);
    }
    return allow;
  }

  /**
   * Telephony is assumed when the manager cannot be obtained. Only a phone type of NONE counts as
   * no telephony.
   */
  private boolean hasTelephony() {
    boolean hasTelephony = false;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      hasTelephony = true;
    }
    return hasTelephony;
  }

  /**
   * The spinner replaces the refresh item's action view. If the menu is not created yet, the
   * request is remembered in progressPending.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem,
          R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    }
    else {
      progressPending = true;
    }
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    progressPending = false;
  }

  /**
   * Syncs the title, time and buttons with the service, and only when it plays this playlist.
   * While it plays, one progressUpdater run is scheduled after 1000 ms, which then keeps itself
   * going.
   */
  private void updateNowPlaying() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.isActive()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getTrackTitle());
        }
        int msEllapsed = audioService.getPosition();
        if (msEllapsed != -1) {
          String time = TimeFormatter.format(msEllapsed);
          setTimeText(time);
        }
        else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
        	  currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
      else {
        setTimeText("0:00");
      }
      updatePlayControls(audioService.isPlaying());
    }
  }

  /**
   * The manager saves whatever playlist is its static current playlist, so that is set to this
   * screen's playlist before the save action is sent.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev628627.app651385.Radio184987.PlaylistManager.action.SAVE",
        null,
        this,
        Radio184987_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME",
        "Radio184987_playlist.json");
    Radio184987_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Hands the new playlist to the audio service, keeping its current track when the service
  // is playing the same playlist source.
  private void syncPlaylistWithService(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null) {
        // Lets Playlist finish loading before playlists are compared.
        Playlist.ensureLoaded();
        if (!svcPlaylist.isEqualTo(playlist)) {
          // A service playing a different source keeps its playlist untouched; the method returns
          // before setPlaylist.
          if (!svcPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = svcPlaylist.getCurrentIndex();
          // The service index is trusted only if its item is the service's current item. Otherwise
          // the current item is searched in the new playlist by item, then by URL. For example, if
          // the service is on item X at index 2 and the new list holds X at index 5, the new
          // playlist becomes current at 5.
          if (index == -1 || !AudioItem.isSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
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
        // The new playlist takes the service's playback state so rows show the correct playing or
        // paused state.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * A cached file counts only when the cache service is bound, the key is non-empty and the file
   * at the service's path exists.
   */
  private boolean isFileCached(String itemKey) {
    return cacheService != null
        && itemKey != null
        && itemKey.length() > 0
        && new File(cacheService.getFilePath(itemKey)).exists();
  }

  @Override
  public void onTrackClick(int position) {
    // Negative positions, which the adapter can report for rows no longer bound, are ignored.
    if (position >= 0) {
      playTrack(position);
      Analytics.logEvent("Radio", "Play", "Radio184987");
    }
  }

  /**
   * Builds the long-press menu for one track. Each entry carries its action as the group ID and
   * the track position as the item ID. Entries beyond track info depend on the allow switches, and
   * the ringtone entry also needs telephony.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(MENU_TRACK_INFO,
              position,
              0,
              R.string.audio_context_menu_track_info);
        }
        else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed) {
          if (hasTelephony()) {
            menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
          }
        }
        if (notificationAllowed) {
          menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
          menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
          menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // Play hands the playlist to the service and resumes at the playlist's current index, or 0
        // without a playlist, so it continues where the list points instead of at the clicked row.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(),
              null,
              this,
              audioService.getClass());
          int track = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev628627.app651385.extra.TRACK_INDEX", track);
          intent.putExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 3);
          startService(intent);
          Analytics.logEvent("Radio", "Play", "Radio184987");
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(),
              null,
              this,
              audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
              null,
              this,
              audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        // When the service plays this playlist, prev and next are sent to it. Otherwise only the
        // local current index moves and the list is redrawn, without starting playback.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPrevAction(),
              null,
              this,
              audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(),
              null,
              this,
              audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist or mode
        // counts as OFF, so the first tap turns on ONE_TRACK.
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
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
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled;
    // The item ID is the track position set in onCreateTrackContextMenu. -1 marks an item that did
    // not come from that menu and is passed to the superclass.
    int position = item.getItemId();
    if (position != -1) {
      int type = item.getGroupId();
      switch (type)
      {
      case MENU_RINGTONE:
        if (ringtoneAllowed) {
          // Ringtone actions need write-settings access first. Once that is granted,
          // requestStoragePermission asks for storage and then runs setRingtone.
          if (canWriteSettings()) {
            requestStoragePermission(REQUEST_RINGTONE, position);
          }
          else {
            requestWriteSettingsPermission(REQUEST_RINGTONE, position);
          }
        }
        break;
      case MENU_NOTIFICATION:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(REQUEST_NOTIFICATION, position);
          }
          else {
            requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
          }
        }
        break;
      case MENU_ALARM:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(REQUEST_ALARM, position);
          }
          else {
            requestWriteSettingsPermission(REQUEST_ALARM, position);
          }
        }
        break;
      case MENU_TRACK_INFO: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // The item is stored before showDialog, because onPrepareDialog reads pendingTrackItem
            // to start the fetch.
            pendingTrackItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      }
      case MENU_DOWNLOAD: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null
              && audioItem.isDownloadable()
              && !audioItem.stream.isLive()) {
            // With the cache service bound, the download call goes straight to it. Otherwise an
            // intent starts AudioCacheService with the URL and an autoplay flag, true for Download
            // and false for Save As.
            if (cacheService != null) {
              cacheService.download(audioItem.url, false, true);
            }
            else {
              Intent dlIntent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              dlIntent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI",
                  audioItem.url);
              dlIntent.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY",
                  true);
              startService(dlIntent);
            }
            Analytics.logEvent("Radio", "Play", "Radio184987");
          }
        }
        break;
      }
      case MENU_SAVE_AS: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null
              && audioItem.isDownloadable()
              && !audioItem.stream.isLive()) {
            if (cacheService != null) {
              cacheService.download(audioItem.url, false, false);
            }
            else {
              Intent dlIntent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              dlIntent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI",
                  audioItem.url);
              dlIntent.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY",
                  false);
              startService(dlIntent);
            }
          }
        }
        break;
      }
      case MENU_CANCEL: {
        if (playlist != null) {
          if (cacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.url);
            }
          }
        }
        break;
      }
      case MENU_PLAY: {
        playTrack(position);
        Analytics.logEvent("Radio", "Play", "Radio184987");
        break;
      }
      case MENU_DELETE: {
        playTrack(position);
        Analytics.logEvent("Radio", "Play", "Radio184987");
        break;
      }
      case MENU_PAUSE: {
        if (audioService != null
            && playlist != null) {
          // Pause and stop act only on the current track of the playlist the service is playing.
          // Other rows do nothing.
          if (playlist.isSameAs(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(position)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getPauseAction(),
                  null,
                  this,
                  audioService.getClass());
              startService(intent);
            }
          }
        }
        break;
      }
      case MENU_STOP: {
        if (audioService != null
            && playlist != null) {
          if (playlist.isSameAs(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(position)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());
              startService(intent);
            }
          }
        }
        break;
      }
      case MENU_SKIP: {
        if (audioService != null
            && playlist != null) {
          boolean changed;
          // Skip resets the player when the row is the playing track, and sets the cached progress
          // for the row's URI to 0 when the cache service is bound. The list is redrawn only if
          // something changed.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.reset();
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(position), 0);
            }
            changed = true;
          }
          else if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(position), 0);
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
      }
      case MENU_CLEAR: {
        if (playlist != null) {
          // Without a bound cache service, the delete goes through a service intent, and only when
          // the item exists.
          if (cacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              cacheService.deleteCachedFile(audioItem.url);
            }
          }
          else {
            Intent deleteIntent = new Intent("com.mivorio.dev628627.app651385.AudioCache.action.DELETE",
                null,
                getApplicationContext(),
                AudioCacheService.class);
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              deleteIntent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", audioItem.url);
              startService(deleteIntent);
            }
          }
        }
        break;
      }
      case MENU_SHARE:
        if (shareAllowed) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String nowPlaying = getNowPlayingText(audioItem);
              // When the item gives no text, the share text falls back to listening_to with the
              // app name.
              if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            }
            else {
              Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
      }
      // Every handled menu type reports true even if its action found nothing to do. Unknown
      // groups return the superclass result.
      handled = true;
    }
    else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Return from the write-settings screen. If access is now granted and a request is pending,
    // the chain continues with the storage permission; otherwise the pending request is dropped.
    switch (requestCode) {
    case REQUEST_PERMISSION_TO_WRITE_SETTINGS:
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Inflates the controls stub, wires the buttons and list, restores the dialog and status state,
   * then gets a playlist in one of three ways: load it through the manager, build it from
   * resources, or, while the manager is busy, wait for its broadcast. The wait restores the
   * spinner if an expansion is running.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio184987_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // NO_ID keeps the ViewStub's own ID off the inflated layout, so the controls are found by
      // their child IDs.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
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
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeId == -1) {
      themeId = AppInfo.getThemeId(this);
    }
    boolean trackInfoPending;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch still running or an open info dialog both count as pending track info.
      trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;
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
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      trackInfoPending = false;
    }
    pendingAutoPlay = false;
    if (!Radio184987_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio184987_track_types,
          R.array.Radio184987_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A saved playlist up to 86400000 ms (24 hours) old is accepted normally. 0 is passed
        // while a track info dialog is being restored.
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      }
      else {
        // A playlist that is not expandable is built directly from the resource arrays with the
        // same folder that expandPlaylist uses.
        Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
        plBuilder.folder = "Radio184987/radio_playlist_651385_628627_184987";
        Playlist.PlaylistBuilder resBuilder = plBuilder.withTracks(this,
            R.array.Radio184987_track_files,
            R.array.Radio184987_track_titles,
            R.array.Radio184987_track_descriptions,
            R.array.Radio184987_track_types);
        resBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resBuilder.shuffleMode = getPlaylistMode();
        resBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resBuilder.className = getClass().getName();
        playlist = resBuilder.build();
        refreshList();
      }
    }
    else {
      if (savedInstanceState == null) {
        // Only a fresh start needs this. After recreation, playlistExpandable and
        // needRefreshAction come from the bundle.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio184987_track_types,
            R.array.Radio184987_track_files);
      }
      if (Radio184987_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 applies the theme's default colors until onToolbarSwatchReady supplies a swatch.
    applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    android.support.v7.app.AlertDialog.Builder builder;
    switch(id) {
    case DIALOG_TRACK_INFO:
      // The inflated view is kept in trackInfoView, because onPrepareDialog fills it each time the
      // dialog is shown and onSaveInstanceState reads its scroll position.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder.setTitle(R.string.audio_context_menu_track_info);
      builder.setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
              // Both OK and cancel clear the showing flag, so a recreated activity does not reopen
              // a dismissed dialog.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
              showingTrackInfo = false;
            }
          });
      dialog = builder.create();
      break;
    case DIALOG_GETTING_TRACK_INFO:
      dialog = new ProgressDialog(this);
      ProgressDialog progDialog = (ProgressDialog)dialog;
      String message = getString(R.string.getting_track_info);
      progDialog.setMessage(message);
      progDialog.setIndeterminate(true);
      progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dlg) {
          // Cancelling the progress dialog cancels the fetch task and drops the pending item, so
          // no late result opens the info dialog.
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
            Radio184987.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Show share menu item
    if (shareMenuShown) {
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
    // refreshMenuItem is kept only when refresh is wanted. A spinner requested before the menu
    // existed is shown now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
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
  protected void onDestroy () {
    super.onDestroy();
    // The fetch is cancelled so its callbacks do not post into a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    // The scroll position is saved before the list is rebuilt, so refreshList can return to it.
    case R.id.refresh:
      savePreferences();
      expandPlaylist();
      Analytics.logEvent("Radio", "Refresh", "Radio184987");
      Analytics.trackEvent("Radio", "Refresh", null);
      handled = true;
      break;
    case R.id.goto_current_track:
      Toast.makeText(this,
          R.string.no_current_track,
          Toast.LENGTH_LONG).show();
      handled = true;
      break;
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
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.share:
      String nowPlaying = "";
      // An active service supplies the share text as its title, unless that is the no_track
      // string, plus the current item URL when it is shown. Otherwise the playlist's current item
      // is used, and finally the app name.
      if (audioService != null && audioService.isActive()) {
        String title = audioService.getTrackTitle();
        if (title != null && title.length() > 0) {
          if (!title.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, title);
          }
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem !=null) {
          if (currentItem.showsUrl()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += currentItem.url;
          }
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1) {
        nowPlaying = getNowPlayingText(playlist.getCurrentItem());
      }
      if (nowPlaying.length() == 0) {
        nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
      startActivity(intent);
      handled = true;
      break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The scroll position is saved on each pause so it survives leaving the screen.
    savePreferences();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each optional section (artist, album, year, stream info, description) shows its heading,
    // divider and text only when its field is non-empty. Otherwise all three are hidden. An empty
    // title shows the track_has_no_title string.
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView;
        View headingView;
        View lineView;
        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          }
          else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }
        headingView = trackInfoView.findViewById(R.id.artist_heading);
        lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              // The saved scroll offset is applied in a posted runnable, after the text has been
              // laid out.
              scroll.post(new Runnable() {
                @Override
                public void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem audioItem = pendingTrackItem;
      if (audioItem != null) {
        // Live streams are queried over the network for stream info unless their URL is the one
        // that last failed. A failure records the URL and shows the item's own data.
        if (audioItem.stream.isLive()) {
          if (isNewBadHtml(audioItem.url)) {
            pendingTrackItem = audioItem;
            TrackInfoListener<ShoutcastInfo> processor = new TrackInfoListener<ShoutcastInfo>() {
              @Override
              public void onResult(ShoutcastInfo shoutcastInfo)
              {
                showTrackInfo(audioItem, shoutcastInfo);
              }

              @Override
              public void onError(String url, int errorCode) {
                lastBadHtml = audioItem.url;
                showTrackInfo(audioItem, ShoutcastInfo.empty());
              }
            };
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(processor);
            trackInfoTask = task;
            task.execute(audioItem.url);
          }
          else {
            showTrackInfo(audioItem, ShoutcastInfo.empty());
          }
        }
        else {
          // Other items have their tags read, from the packaged asset when the item is an asset
          // and from the URL otherwise. Tag results fill title, album, artist and year and clear
          // the stream and description fields.
          pendingTrackItem = audioItem;
          TrackInfoListener<TrackInfo> processor = new TrackInfoListener<TrackInfo>() {
            @Override
            public void onResult(final TrackInfo info)
            {
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    trackInfoTitle = info.title;
                    trackInfoAlbum = info.album;
                    trackInfoArtist = info.artist;
                    trackInfoYear = info.year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = "";
                    showingTrackInfo = true;
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.trackEvent("Radio", "Show Track Info", "Valid ID3v2");
                  }
                });
              }
            }

            // Tags that cannot be read leave the item's own title and description.
            @Override
            public void onError(String url, int errorCode) {
              showTrackInfo(audioItem, null);
            }
          };
          if (audioItem.isAsset()) {
            AssetTrackInfoTask task = new AssetTrackInfoTask(processor);
            trackInfoTask = task;
            try {
              String trackPath = audioItem.url;
              String assetRoot = playlist != null ? playlist.folder : "Radio184987/radio_playlist_651385_628627_184987";
              // Asset paths are relative to the playlist folder when one is set. For example,
              // folder "music" and url "a.mp3" open "music/a.mp3". Before the playlist has loaded,
              // the screen's own folder is used.
              if (assetRoot != null && !"".equals(assetRoot)) {
                trackPath = assetRoot + "/" + trackPath;
              }
              // A missing asset throws IOException. The catch below clears the fetch and falls
              // back to the item's own data.
              AssetFileDescriptor afd = getAssets().openFd(trackPath);
              task.execute(afd);
            }
            catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(audioItem, null);
                  }
                });
              }
            }
          }
          else {
            RemoteInfoTask task = new RemoteInfoTask(processor);
            trackInfoTask = task;
            task.execute(audioItem.url);
          }
        }
      }
      else {
        // Without a pending item the progress dialog is removed on the next handler turn, since
        // this runs while the dialog is being prepared.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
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
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
    case REQUEST_RINGTONE:
      // The stored track index from the request is used. Denial, or an empty result from an
      // interrupted request, does nothing.
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case REQUEST_NOTIFICATION:
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case REQUEST_ALARM:
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // The pending request is cleared for every request code, including ones passed to the
    // superclass.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Restarting an expandable screen refreshes it from the manager's last status: EXPANDED
    // rebuilds from resources, SAVED reloads the file with the 24-hour limit.
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Radio184987_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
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
    // The flag is set when a configuration change retains the instance, and onPause resets it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Keys here mirror those read in onCreate. The scroll offset is read from the live dialog only
    // while it is showing; otherwise the bundle has no TrackInfoScrollY and onCreate uses 0.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View trackScrollView = trackInfoView.findViewById(R.id.scrollview);
      if (trackScrollView != null) {
        trackInfoScrollY = trackScrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    streamType = PodcastPreferences.getDefaultPlayMode(this);
    // Binds once per start. The START action and player type go with the bind intent, and onStop
    // unbinds.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev628627.app651385.audio.action.START",
          null,
          this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only when its field is null, and onStop unregisters it and nulls
    // the field, so registration stays paired across start and stop.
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
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app651385.Radio184987.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev628627.app651385.Radio184987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev628627.app651385.Radio184987.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev628627.app651385.Radio184987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev628627.app651385.Radio184987.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    // Shows current playback right away when the service is already bound. Otherwise
    // onServiceConnected does it.
    updateNowPlaying();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      // An expandable playlist is saved on stop unless the manager is already saving or expanding.
      if (!Radio184987_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // onServiceConnected starts the blink and the progress updater again after the next bind.
    if (blinker != null) {
      blinker.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
      currentTimeView.setVisibility(View.VISIBLE);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }
    // Unbinding resets both flags so the next onStart binds again.
    if (bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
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
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so they are looked up again after the next start.
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // -1 means no swatch color; the strip keeps its background, but the text color is still
    // applied.
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;
      LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
      if (view != null) {
        view.setBackgroundColor(this.swatchColor);
      }
    }
    applyToolbarColors(textColor);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to a static ParentChecker shared by all instances of this activity.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Reconciles the cache service's per-item flags with the files on disk and with the current
   * playback. It returns whether anything changed, so onPostExecute redraws the list only when
   * needed.
   */
  final class CacheUpdateTask extends AsyncTask
  {
    /**
     * Must be assigned before execute, because doInBackground reads every field through it.
     */
    Radio184987 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null
          && activity.cacheService != null) {
        boolean keepCache = CachePreferences.isKeepCache();
        boolean autoDownload = CachePreferences.isAutoDownload();
        if (activity.audioService != null) {
          boolean synced = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem audioItem;
          // Unsynced, the item is compared with AudioItem.empty(). Every use of isCurrentTrack
          // below also requires synced, so that result is never acted on.
          if (synced) {
            audioItem = activity.audioService.getCurrentItem();
          }
          else {
            audioItem = AudioItem.empty();
          }
          int itemCount =activity.playlist.size();
          for (int idx = 0; idx < itemCount; idx++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(idx);
            if (item != null) {
              String itemKey = item.url;
              boolean isCurrentTrack = item.isSameTrack(audioItem);
              // The downloaded flag is cleared unless keep-cache is on and the file still exists.
              if (activity.cacheService.contains(itemKey)) {
                CacheItem cacheItem = activity.cacheService.getItem(itemKey);
                if (cacheItem.downloaded) {
                  boolean isCached = keepCache && activity.isFileCached(itemKey);
                  if (!isCached) {
                    activity.cacheService.setDownloaded(itemKey, false);
                    changed = true;
                  }
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading only with auto-download on, and only if
                // downloadable and not live. Items marked playing or streaming that are no longer
                // the current track become STOPPED.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.stream.isLive()) {
                    activity.cacheService.download(item.url, false, false);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!synced || !isCurrentTrack) {
                    activity.cacheService.setStatus(itemKey, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current track's cache state follows the service: STREAMING or PLAYING while it
              // plays, PAUSED while it is paused.
              if (synced && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(itemKey, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else {
                    activity.cacheService.setStatus(itemKey, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(itemKey, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without a service, only the downloaded flags are checked.
          int itemCount =activity.playlist.size();
          for (int idx = 0; idx < itemCount; idx++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(idx);
            if (item != null) {
              String itemKey = item.url;
              if (activity.cacheService.contains(itemKey)) {
                if (activity.cacheService.getItem(itemKey).downloaded) {
                  boolean isCached = keepCache && activity.isFileCached(itemKey);
                  if (!isCached) {
                    activity.cacheService.setDownloaded(itemKey, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // A cancelled task leaves the list as it is.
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

  @Override
  public String[] getParentClassNamesArray() {
    // Parent classes come from a resource array, read on each call.
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

}
