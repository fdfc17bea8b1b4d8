/*
 * Shows a radio station list, plays the chosen stream through a bound audio service, and offers
 * track info, sharing and setting a track as a ringtone, notification or alarm sound. The list
 * comes either from resource arrays built in place, or from a playlist manager service that loads
 * a saved copy or expands and saves a fresh one and answers with broadcasts. The activity binds
 * the audio service in onStart and releases it in onStop, along with three broadcast receivers. It
 * keeps its own playlist in line with the service's, so that the play controls, the title, the
 * elapsed time and the list reflect the service only when both hold the same playlist. Track info
 * is a two-dialog flow: a progress dialog starts a background fetch, and its result fills fields
 * that the info dialog renders and that survive recreation through the saved instance state.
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

import com.mivorio.dev628627.app651385.Playlist.AdvanceReason;
import com.mivorio.dev628627.app651385.Playlist.ExpandMode;
import com.mivorio.dev628627.app651385.Playlist.RepeatMode;
import com.mivorio.dev628627.app651385.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio184977 extends MivorioActivity 
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnItemContextMenuListener {

	/**
	 * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
	 * switch on them.
	 */
	final private static int DIALOG_TRACK_INFO = 2;
	final private static int DIALOG_PROGRESS = 3;

	/**
	 * Keys for the Bundle written in onSaveInstanceState and read back in onCreate; each key holds
	 * the field whose name it carries.
	 */
	final private static String STATE_playlistExpandable = "PlaylistIsExpandable";
	final private static String STATE_startProgressWhenActionReady = "StartProgressWhenActionReady";
	final private static String STATE_needRefreshAction = "NeedRefreshAction";
	final private static String STATE_showingTrackInfo = "ShowingTrackInfo";
	final private static String STATE_gettingTrackInfo = "GettingTrackInfo";
	final private static String STATE_lastBad7Html = "LastBad7Html";
	final private static String STATE_trackInfoTitle = "TrackInfoTitle";
	final private static String STATE_trackInfoDescription = "TrackInfoDescription";
	final private static String STATE_trackInfoAlbum = "TrackInfoAlbum";
	final private static String STATE_trackInfoArtist = "TrackInfoArtist";
	final private static String STATE_trackInfoYear = "TrackInfoYear";
	final private static String STATE_trackInfoShoutcast = "TrackInfoShoutcast";
	final private static String STATE_trackInfoScrollY = "TrackInfoScrollY";
	final private static String STATE_statusText = "StatusText";

	/**
	 * File name the playlist manager uses both to load and to save the expanded playlist.
	 */
	final private static String PLAYLIST_FILE = "Radio184977_playlist.json";

	final private static long USE_PLAYLIST_MILLISECS = 1000L * 60L * 60L * 24L; // Expire after 24 h
	/**
	 * True when the track resource arrays describe a playlist that the manager service must
	 * expand, so loading, saving and the refresh action all apply.
	 */
	private boolean playlistExpandable;

	/**
	 * The list shown on screen. It may be the very instance the audio service holds, adopted in
	 * onServiceConnected when both describe the same playlist.
	 */
	Playlist playlist;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every use is
	 * null-checked because the binding is asynchronous.
	 */
	AudioService audioService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Last text passed to setTrackTitle, kept so it can be saved and restored across recreation.
	 */
	private String statusText;

	/**
	 * Background color from the toolbar swatch, applied to the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * Theme id, resolved once in onCreate when still -1, and passed to AppInfo when the app name
	 * is needed for a share message.
	 */
	int appStyle = -1;

	/**
	 * serviceBound turns true only once the connection arrives; bindRequested marks a bind that is
	 * in flight, so onStart does not bind twice and onStop unbinds in either case.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * autoPlayPending is consumed by onServiceConnected and updatePlaylistAdapter to start track
	 * 0; configChanging is set before a configuration change and cleared in onPause.
	 */
	private boolean autoPlayPending, configChanging;

	/**
	 * Sound command (1 ringtone, 2 notification, 3 alarm) and list position held while a
	 * permission screen or prompt is open; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Track info state: whether the info dialog is up, its scroll offset, and the text for each of
	 * its sections.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
	trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched; the fetch callbacks check it, and cancelling clears it so
	 * a late result is dropped.
	 */
	AudioItem pendingTrack;
	Cancellable trackInfoTask;
	/**
	 * Uri of the last stream whose status page could not be read; isNewTrackInfoUrl skips a fetch
	 * for that uri. Volatile because the error callback may write it off the main thread.
	 */
	volatile String lastBadHtml;

	private CacheRefreshTask cacheRefreshTask;

	/**
	 * needRefreshAction decides whether the options menu keeps the refresh item; refreshPending
	 * records a spinner asked for before refreshItem existed.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	private boolean refreshPending;

	/**
	 * Default tint until applyToolbarColor replaces it with the themed or swatch color.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;

	private TextView titleView;
	private TextView currentTimeView;
	/**
	 * Toggled on each blinker tick, so the elapsed time shows and hides in turn while playback is
	 * paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Blinks the elapsed time view. It is started when the state turns Paused and stopped on
	 * Preparing, Playing, Stopped and in onStop, and each stop puts the view back to VISIBLE.
	 */
	private RepeatingTask blinker = new RepeatingTask (new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time from the service and posts itself again after 1000
	 * ms for as long as the service is playing, so the ticking stops on its own after a pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the time then shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setElapsedText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setElapsedText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setElapsedText(TimeFormatter.format(position));
					} else {
						setElapsedText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the "listening to" text. For title "Song", artist "A", no album, year "1999" and uri
	 * u, the result is "Song (A, 1999) u". The brackets appear only when at least one of artist,
	 * album or year is present. With no title, only the uri is used. A null item, or one with
	 * neither title nor uri, gives an empty string.
	 */
	private String describeTrack(AudioItem item) {
		String description;
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// When artist is missing, album "B" and year "2001" give "Song (B, 2001)", as the
				// separator is only added between fields that are present.
				boolean hasAnyInfo = hasArtist || hasAlbum || hasYear; 
				if (hasAnyInfo) {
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

				if (hasAnyInfo) {
					title += ")";
				}

				// Streams flagged to show their address get it appended after a space.
				if (item.showsUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}				
			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					title = item.url;
				} else {
					title = "";
				}
			}

			description = title;
		} else {
			description = "";
		}

		// Without text, the empty string comes back with no prefix, so callers can tell and
		// substitute the app name.
		return description.length() > 0 ? getString (R.string.listening_to, description) : "";
	}

	@Override
	public final void onTrackClick(int position) {
		// A negative position, such as RecyclerView's NO_POSITION, is ignored.
		if (position >= 0) {
			playTrack (position);			
			Analytics.logEvent("Radio", "Play", "Radio184977");
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				// Track info is offered only for a real item; a null item keeps just the generic
				// header.
				menu.add(
						6, // track info
						position, 
						Menu.NONE, 
						R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone (only possible if the device has a phone)
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(
						1, 
						position, 
						Menu.NONE, 
						R.string.audio_context_menu_ringtone);
			}

			// Notification
			if (notificationEnabled) {
				menu.add(
						2,
						position, 
						Menu.NONE, 
						R.string.audio_context_menu_notification_sound);
			}

			// Alarm
			if (alarmEnabled) {
				menu.add(
						3,
						position, 
						Menu.NONE, 
						R.string.audio_context_menu_alarm_sound);
			}

			// Share
			if (shareEnabled) {
				menu.add(
						4,
						position, 
						Menu.NONE, 
						R.string.audio_context_menu_share);
			}			
		}
	}

	/**
	 * Recolors the play, pause and stop icons, the title and the elapsed time. A primaryColor of
	 * -1 means take the accent from the toolbar theme; otherwise the given color is used as is.
	 */
	private void applyToolbarColor(int primaryColor) {
		if (primaryColor == -1) {
			int style = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (style != 0) {
				accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, style));
			}
		} else {
			accentColor = primaryColor;
		}

		// secondaryColor starts as the accent and is replaced by the themed value when the toolbar
		// theme attribute resolves.
		secondaryColor = accentColor;
		int style = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (style != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, style), accentColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(accentColor);
		}

		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(accentColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Overwritten in onStart with the default play mode from the podcast preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Returning from the system write-settings screen opened by
		// requestWriteSettingsPermission. If the grant was given, the stored command resumes;
		// otherwise the pending request is dropped.
		case 50: // INTENT_MANAGE_WRITE_SETTINGS
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission (pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		// The superclass sees every result, including this one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is given this playlist before playing, so a tap on play always
					// plays this list, from its current index or from 0 without one.
					audioService.setPlaylist (playlist);
					audioService.playerType = 3;

					Intent intent = new Intent (audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra ("com.mivorio.dev628627.app651385.extra.TRACK_INDEX", 
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra ("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 3);
					startService (intent);

					Analytics.logEvent("Radio", "Play", "Radio184977");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent (audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService (intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent (audioService.getStopAction(), null,
							this, audioService.getClass());
					startService (intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, it moves the track itself; otherwise only
				// the local cursor moves and the list is redrawn to mark it.
				if (isPlaylistActive()) {
					Intent intent = new Intent (audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService (intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText (this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent (audioService.getNextAction(), null,
							this, audioService.getClass());
					startService (intent);
				} else if (playlist != null) {
					playlist.advance (AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText (this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode (ShuffleMode.SHUFFLE, getString (
							R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode (ShuffleMode.SEQUENTIAL, getString (
							R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist or no
				// mode set, the cycle starts from OFF.
				RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (mode) {
				case OFF:
					setRepeatMode (RepeatMode.ONE_TRACK, getString (
							R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode (RepeatMode.ALL_TRACKS, getString (
							R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode (RepeatMode.OFF, getString (
							R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position set in onCreateTrackContextMenu. An id of -1 is
		// passed to the superclass.
		int position = item.getItemId();
		boolean handled = true;
		if (position != -1) {
			switch (item.getGroupId()) {
			// Only records the item and opens the progress dialog; the fetch itself starts in
			// onPrepareDialog for DIALOG_PROGRESS.
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem (position);
					if (audioItem != null) {
						audioItem.stream.isLive();
						pendingTrack = audioItem;
						showDialog (DIALOG_PROGRESS);
					}
				}
				break;
			// Writing system sound settings may need the user's grant first;
			// requestWriteSettingsPermission stores the command and position so onActivityResult
			// can resume.
			case 1: // ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission (1, position);
					} else {
						requestWriteSettingsPermission (1, position);
					}
				}
				break;
			case 2: // notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission (2, position);
					} else {
						requestWriteSettingsPermission (2, position);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission (3, position);
					} else {
						requestWriteSettingsPermission (3, position);
					}
				}
				break;
			case 4: // share
				if (shareEnabled) {
					// The share text is the track description, or "listening to" the app name when
					// the item yields no text.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem (position);
						if (audioItem != null) {
							String msg = describeTrack (audioItem);
							if (msg.length() == 0) {
								msg = getString (R.string.listening_to, AppInfo.getAppName (this, appStyle));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText (this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText (this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11: // cache and play
				// Only non-live, downloadable items are queued. The bound cache service is used
				// when present; otherwise the same request goes by intent to AudioCacheService,
				// with autoplay on here and off for a plain download.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && 
							audioItem.isDownloadable() && !audioItem.stream.isLive()) {
						if (cacheService != null) {
							cacheService.download (audioItem.url, false, true);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", true);
							startService(intent);
						}
						Analytics.logEvent("Radio", "Play", "Radio184977");
					}
				}
				break;
			case 12: // download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && 
							audioItem.isDownloadable() && !audioItem.stream.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.url, false, false);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13: // cancel download
				// Cancelling needs the bound cache service; with no binding nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
				playTrack(position);
				Analytics.logEvent("Radio", "Play", "Radio184977");
				break;
			case 15:
				playTrack(position);
				Analytics.logEvent("Radio", "Play", "Radio184977");
				break;
			case 16: // pause
				// Pause and stop apply only when the row is the current track of the playlist the
				// service is playing; other rows are ignored.
				if (audioService != null) {
					if (playlist != null) {
						boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && 
						playlist.isCurrentIndex(position);
						if (isCurrentItem) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent (audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService (intent);
						}
					}
				}
				break;
			case 17: // stop
				if (audioService != null) {
					if (playlist != null) {
						boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && 
						playlist.isCurrentIndex(position);
						if (isCurrentItem) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent (audioService.getStopAction(), null,
									this, audioService.getClass());
							startService (intent);
						}
					}
				}
				break;
			case 18: // remove
				// If the row is the service's current track, playback is reset first. Either way
				// the cached progress goes to 0, and the list is redrawn only if one of these
				// steps ran. A non-current row with no cache service changes nothing.
				if (audioService != null) {
					if (playlist != null) {
						boolean ok = playlist.isSameAs(audioService.getPlaylist()) && 
						playlist.isCurrentIndex(position);

						if (ok) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.reset();
							if (cacheService != null) {
								cacheService.setProgress (playlist.getUri (position), 0);
							}
						} else {
							if (cacheService != null) {
								cacheService.setProgress (playlist.getUri (position), 0);
								ok = true;
							}
						}

						if (ok) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			case 19: // delete cached file
				// Deletes the cached copy through the bound service, or by intent to
				// AudioCacheService when not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem (position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile (audioItem.url);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev628627.app651385.AudioCache.action.DELETE", null, getApplicationContext(), 
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = false;
			}
		} else {
			handled = false;
		}
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle (R.string.Radio184977_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource (R.layout.radio_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId (ViewStub.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility (View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById (R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById (R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById (R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById (R.id.recycler);
		recyclerView.setHasFixedSize (true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager (this);
		recyclerView.setLayoutManager (layoutManager);

		if (appStyle == -1) {
			appStyle = AppInfo.getThemeId (this);
		}

		// Info that was pending or showing before recreation must still be shown, so the saved
		// playlist is then reloaded with a maximum age of 0 instead of the 24 h window.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean (STATE_showingTrackInfo);
			lastBadHtml = savedInstanceState.getString (STATE_lastBad7Html);
			pendingTrack = (AudioItem) savedInstanceState.getParcelable (STATE_gettingTrackInfo);
			// Either a fetch was in progress or the info dialog was open.
			trackInfoPending = pendingTrack != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString (STATE_trackInfoTitle);
			trackInfoAlbum = savedInstanceState.getString (STATE_trackInfoAlbum);
			trackInfoArtist = savedInstanceState.getString (STATE_trackInfoArtist);
			trackInfoYear = savedInstanceState.getString (STATE_trackInfoYear);
			trackInfoShoutcast = savedInstanceState.getString (STATE_trackInfoShoutcast);
			trackInfoDescription = savedInstanceState.getString (STATE_trackInfoDescription);

			trackInfoScrollY = savedInstanceState.getInt (STATE_trackInfoScrollY, 0);

			statusText = savedInstanceState.getString (STATE_statusText);
			if (statusText != null) {
				setTrackTitle (statusText);
			}

			refreshPending = savedInstanceState.getBoolean (STATE_startProgressWhenActionReady);
			needRefreshAction = savedInstanceState.getBoolean (STATE_needRefreshAction);
			playlistExpandable = savedInstanceState.getBoolean (STATE_playlistExpandable);
		}

		// Autoplay is never carried over from a previous instance.
		autoPlayPending = false;

		// If the playlist manager isn't loading
		if (!Radio184977_PlaylistManager.isLoading (this)) {
			playlistExpandable = Playlist.isExpandable (
					this, R.array.Radio184977_track_types, R.array.Radio184977_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist (!showingTrackInfo && !trackInfoPending ? USE_PLAYLIST_MILLISECS : 0L);
			} else {
				// Fixed playlist: titles, descriptions and types come from parallel resource
				// arrays, and the track files live under this asset folder.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio184977/radio_playlist_651385_628627_184977";
				Playlist.PlaylistBuilder tracksBuilder = builder.withTracks(
						this,
						R.array.Radio184977_track_files, 
						R.array.Radio184977_track_titles,
						R.array.Radio184977_track_descriptions,
						R.array.Radio184977_track_types);
				tracksBuilder.expandMode = ExpandMode.AUTOMATIC;
				// Shuffle follows the saved preference; repeat always starts OFF.
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = RepeatMode.OFF;
				tracksBuilder.className = getClass().getName();
				playlist = tracksBuilder.build();

				updatePlaylistAdapter();
			}
		} else {
			// A load is already running. On a fresh start the flags are worked out again; after
			// recreation the restored values stand, and the PLAYLIST_LOADED broadcast will deliver
			// the result.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable (
						this, R.array.Radio184977_track_types, R.array.Radio184977_track_files);
			}

			// If downloading playlist, show pending refresh action
			if (Radio184977_PlaylistManager.isExpanding (this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream (AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, 
				(LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService (Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The rotation at creation is recorded in lastRotation.
			lastRotation = display.getRotation();
		}

		applyToolbarColor(-1);
	}

	/**
	 * Posts work to the main thread, such as removing the progress dialog after onPrepareDialog or
	 * a background callback.
	 */
	private final Handler handler = new Handler();

	@Override
	protected Dialog onCreateDialog (int id) {
		Dialog result;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from (this).
			inflate (R.layout.audio_track_info, null);
			result = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.audio_context_menu_track_info)
			.setView (trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// Both OK and cancel clear the flag, so the dialog is not restored after the
					// next recreation.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case DIALOG_PROGRESS:
			ProgressDialog progress = new ProgressDialog (this);
			result = progress;
			progress.setMessage (getString (R.string.getting_track_info));
			progress.setIndeterminate (true);
			// Cancelling the spinner stops the fetch, forgets the item so a late result is
			// dropped, and removes the dialog so the next showDialog builds a new one. Nothing
			// happens when no task exists.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog (DIALOG_PROGRESS);
					}
				}
			});
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate (R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem (R.id.share);
			if (item != null) {
				item.setShowAsAction (MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction (MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem (R.id.share);
		}

		if (needRefreshAction) {
			// The menu item now exists, so a spinner asked for before it existed is applied.
			refreshItem = menu.findItem (R.id.refresh);
			if (refreshPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem (R.id.refresh);
		}

		return super.onCreateOptionsMenu (inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel (true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Static, so sParentChecker is shared by all instances of this activity.
	 */
	private static boolean sShowTrackInfoOnStart = true;
	private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable (this, "material");
	}

	private int lastRotation = -1;

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setShuffleMode (ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode (ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode (RepeatMode.OFF, null);
				handled = true;
			}                	
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode (RepeatMode.ONE_TRACK, null);
				handled = true;
			}                	
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode (RepeatMode.ALL_TRACKS, null);
				handled = true;
			}                	
			break;
		case R.id.goto_current_track:
			Toast.makeText (this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position and playback state are saved before the playlist is rebuilt.
			savePlaybackState();
			expandPlaylist();

			Analytics.logEvent("Radio", "Refresh", "Radio184977");
			Analytics.trackEvent("Radio", "Refresh", null);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent (audioService.getStopAction(), null, this, 
						audioService.getClass());
				startService (intent);
			}
			handled = true;
			break;
		case R.id.share:
			String msg = "";

			// While the service is active, the share text uses its live title, ignoring the "no
			// track" placeholder, plus the stream address when the item shows it. Otherwise it
			// falls back to the local current item, and then to the app name.
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0 &&
						!title.equals (getString (R.string.no_track))) {
					msg = getString (R.string.listening_to, title);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.showsUrl()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += audioItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				msg = describeTrack (playlist.getCurrentItem());
			}

			if (msg.length() == 0) {
				msg = getString (R.string.listening_to, AppInfo.getAppName (this, appStyle));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(shareIntent);
			handled = true;
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected (item);
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Runs only while the info flag is set, so a dialog being restored after it was
			// dismissed gets no content.
			if (showingTrackInfo && trackInfoView != null) {
				TextView outputText = (TextView) 
				trackInfoView.findViewById (R.id.title_text); 
				if (outputText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						outputText.setText (trackInfoTitle);
					} else {
						outputText.setText (getString (R.string.track_has_no_title));
					}
				}

				// If the track has an artist
				View heading = trackInfoView.findViewById (R.id.artist_heading);
				View line = trackInfoView.findViewById (R.id.artist_line);
				outputText = (TextView) 
				trackInfoView.findViewById (R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility (View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility (View.VISIBLE);
					}
					if (outputText != null) {
						outputText.setText (trackInfoArtist);
						outputText.setVisibility (View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility (View.GONE);
					}
					if (line != null) {
						line.setVisibility (View.GONE);
					}
					if (outputText != null) {
						outputText.setVisibility (View.GONE);
					}
				}

				// If the track has an album
				heading = trackInfoView.findViewById (R.id.album_heading);
				line = trackInfoView.findViewById (R.id.album_line);
				outputText = (TextView) 
				trackInfoView.findViewById (R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility (View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility (View.VISIBLE);
					}
					if (outputText != null) {
						outputText.setText (trackInfoAlbum);
						outputText.setVisibility (View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility (View.GONE);
					}
					if (line != null) {
						line.setVisibility (View.GONE);
					}
					if (outputText != null) {
						outputText.setVisibility (View.GONE);
					}
				}

				// If the track has a year
				heading = trackInfoView.findViewById (R.id.year_heading);
				line = trackInfoView.findViewById (R.id.year_line);
				outputText = (TextView) 
				trackInfoView.findViewById (R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility (View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility (View.VISIBLE);
					}
					if (outputText != null) {
						outputText.setText (trackInfoYear);
						outputText.setVisibility (View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility (View.GONE);
					}
					if (line != null) {
						line.setVisibility (View.GONE);
					}
					if (outputText != null) {
						outputText.setVisibility (View.GONE);
					}
				}

				heading = trackInfoView.findViewById (R.id.shoutcast_heading);
				line = trackInfoView.findViewById (R.id.shoutcast_line);
				outputText = (TextView) 
				trackInfoView.findViewById (R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility (View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility (View.VISIBLE);
					}
					if (outputText != null) {
						outputText.setText (trackInfoShoutcast);
						outputText.setVisibility (View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility (View.GONE);
					}
					if (line != null) {
						line.setVisibility (View.GONE);
					}
					if (outputText != null) {
						outputText.setVisibility (View.GONE);
					}
				}

				heading = trackInfoView.findViewById (R.id.description_heading);
				line = trackInfoView.findViewById (R.id.description_line);
				outputText = (TextView) 
				trackInfoView.findViewById (R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility (View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility (View.VISIBLE);
					}
					if (outputText != null) {
						outputText.setText (trackInfoDescription);
						outputText.setVisibility (View.VISIBLE);

						final ScrollView scrollView = 
							(ScrollView) trackInfoView.findViewById (R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout; a restored dialog then
							// returns to the offset saved in onSaveInstanceState.
							scrollView.post (new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo (0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility (View.GONE);
					}
					if (line != null) {
						line.setVisibility (View.GONE);
					}
					if (outputText != null) {
						outputText.setVisibility (View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			final AudioItem audioItem = pendingTrack;
			if (audioItem != null) {
				// Live streams get their info from the server's status page, unless that page
				// already failed for this uri; then the dialog shows with empty stream info.
				if (audioItem.stream.isLive()) {
					if (isNewTrackInfoUrl (audioItem.url)) {
						pendingTrack = audioItem;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onResult (Object result) {
								// A null pendingTrack means the request was cancelled or already
								// answered, so nothing is shown.
								if (pendingTrack != null) {
									pendingTrack = null;
									if (result instanceof ShoutcastInfo) {
										showTrackInfo (audioItem, (ShoutcastInfo) result);
									} else {
										if (result instanceof Exception) {
											((Exception) result).printStackTrace();
										}
										showTrackInfo (audioItem, ShoutcastInfo.empty());
									}
								}
							}
							@Override
							public void onError (String url, int errorCode) {
								// The status page failed: its uri is skipped next time, and the item shows with empty info.
								lastBadHtml = audioItem.url;
								onResult (null);
							}
						};
						RemoteTrackInfoTask task = new RemoteTrackInfoTask (listener);
						trackInfoTask = task;
						task.execute (new String[] {audioItem.url});
					} else {
						showTrackInfo (audioItem, ShoutcastInfo.empty());
					}
				} else {
					pendingTrack = audioItem;
					// The helper shows the tags read from the file (title and description when there are none).
					TrackInfoListener<TrackInfo> listener = new Radio184977MetadataCallback (this, audioItem);

					// Asset files are opened from the playlist folder. With folder "F" and url
					// "a.mp3" the path is "F/a.mp3"; an empty or null folder leaves the url alone.
					if (audioItem.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask (listener);
						trackInfoTask = task;
						try {
							String uri = audioItem.url;
							String folder = playlist != null ? playlist.folder : "Radio184977/radio_playlist_651385_628627_184977";
							if (folder != null && !"".equals (folder)) {
								uri = folder + "/" + uri;
							}
							task.execute (new AssetFileDescriptor[] {getAssets().openFd (uri)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							// The removal is posted so it runs after onPrepareDialog returns
							// rather than from inside it.
							if (handler != null) {
								handler.post (new Runnable() {
									@Override
									public void run() {
										removeDialog (DIALOG_PROGRESS);
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask (listener);
						trackInfoTask = task;
						task.execute (new String[] {audioItem.url});
					}
				}
			} else {
				// No item to look up: the spinner is removed on the next main-thread turn and the
				// case is logged.
				if (handler != null) {
					handler.post (new Runnable() {
						@Override
						public void run() {
							removeDialog (DIALOG_PROGRESS);
						}
					});
				}

				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		return super.onPrepareOptionsMenu (menu);
	}

	@Override
	public void onRequestPermissionsResult (
			int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound (pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound (pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound (pendingTrackIndex, RINGTONE_TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult (requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Radio184977_PlaylistManager.readStatus (this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist (USE_PLAYLIST_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState (savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle instanceState) {
		super.onSaveInstanceState(instanceState);

		if (pendingTrack != null) {
			instanceState.putParcelable(STATE_gettingTrackInfo, pendingTrack);
		}
		instanceState.putString (STATE_lastBad7Html, lastBadHtml);
		instanceState.putBoolean (STATE_showingTrackInfo, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById (R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				instanceState.putInt (STATE_trackInfoScrollY, trackInfoScrollY);
			}
		}

		instanceState.putString (STATE_trackInfoTitle, trackInfoTitle);
		instanceState.putString (STATE_trackInfoAlbum, trackInfoAlbum);
		instanceState.putString (STATE_trackInfoArtist, trackInfoArtist);
		instanceState.putString (STATE_trackInfoYear, trackInfoYear);
		instanceState.putString (STATE_trackInfoShoutcast, trackInfoShoutcast);
		instanceState.putString (STATE_trackInfoDescription, trackInfoDescription);

		instanceState.putBoolean (STATE_startProgressWhenActionReady, refreshPending);
		instanceState.putBoolean (STATE_needRefreshAction, needRefreshAction);
		instanceState.putBoolean (STATE_playlistExpandable, playlistExpandable);

		instanceState.putString (STATE_statusText, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode (this);

		// Bind audio service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent ("com.mivorio.dev628627.app651385.audio.action.START", null, 
					this, AudioService.class);
			intent.putExtra ("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 3);
			bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);				
		}

		// Register intent receivers
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app651385.broadcast.STATE_CHANGED"); 
			filter.addAction ("com.mivorio.dev628627.app651385.broadcast.NOW_PLAYING_TEXT_CHANGED"); 
			filter.addAction ("com.mivorio.dev628627.app651385.broadcast.POSITION_CHANGED");
			filter.addAction ("com.mivorio.dev628627.app651385.broadcast.TRACK_CHANGED");
			filter.addAction ("com.mivorio.dev628627.app651385.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver(); 
			if (audioReceiver != null) {
				registerReceiver (audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter ("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_SET"); 
			filter.addAction ("com.mivorio.dev628627.app651385.SetRingtoneService.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(); 
			if (ringtoneReceiver != null) {
				registerReceiver (ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter (
					"com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction ("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction ("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction ("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction ("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(); 
			if (playlistReceiver != null) {
				registerReceiver (playlistReceiver, filter);
			}
		}

		// Draws whatever the service state is if already bound; otherwise onServiceConnected does
		// this.
		updatePlayerStatus();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio184977_PlaylistManager.isSaving (this)) {
				savePlaylist();
			}
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel (true);
			cacheRefreshTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService (audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver (audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver (ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver (playlistReceiver);
			playlistReceiver = null;
		}

		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks (progressUpdater);
			// The time view may have been hidden mid-blink, so it is made visible again.
			currentTimeView.setVisibility (View.VISIBLE);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks (progressUpdater);
		}

		// Cleared so the views are looked up again; updatePlayerStatus resets the title only while
		// titleView is null.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady (int primaryColor, int color) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout) findViewById (R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(color);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the audio service binding and reconciles playlists: an empty service gets this list
	 * without autoplay; a service holding the same playlist is adopted, so both sides share one
	 * instance; a service playing another list is left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service; the result may be null, which the
			// checks below allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updatePlayerStatus();

			if (audioService != null) {
				// Resuming onto a paused track starts the blinking time at once.
				if (isPlaylistActive()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist active = audioService.getPlaylist();
				if (active == null || active.size() == 0) {
					audioService.setPlaylist (playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay (false);
				} else {
					// Playlist active on service
					if (playlist.isSameAs (active)) {
						// Adopting the service's instance keeps the current index and state in
						// step with playback.
						playlist = active;
						audioService.playerType = 3;
						audioService.setAutoPlay (false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist (active);
						}
					}
				}

				if (autoPlayPending) {
					playTrack (0);
					autoPlayPending = false;
				}
			}		
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private boolean isPlaylistActive() {
		// True when the service is bound and holds the same playlist as this screen. Controls,
		// receivers and status only reflect the service when this holds.
		return (audioService != null) && 
		(playlist != null) && 
		(playlist.isSameAs (audioService.getPlaylist()));
	}

	private AudioCacheService cacheService;

	/**
	 * Receives the cache service binding and points it at this activity's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			cacheService.switchCache (CACHE_FILE);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingState = null;
		}
	};

	private CacheDownloadHelper pendingState;
	private boolean cacheBound;

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Reacts to audio service broadcasts, but only while the service plays this screen's
		 * playlist; otherwise every broadcast is ignored.
		 */
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlaylistActive()) {
				if ("com.mivorio.dev628627.app651385.broadcast.STATE_CHANGED".equals (action)) {
					String state = intent.getStringExtra ("com.mivorio.dev628627.app651385.extra.STATE");
					intent.getIntExtra ("com.mivorio.dev628627.app651385.extra.PLAYER_TYPE", 0);
					// valueOf throws when the extra does not name a PlaybackState.
					switch (AudioService.PlaybackState.valueOf (state)) {
					// A new track is starting: title from the service, pause button shown, blink
					// stopped, time reset to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle (audioService.getTrackTitle());
						}
						updatePlayPauseButtons (true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility (View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress (0);
						}
						setElapsedText ("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById (R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress (0);
						}
						setElapsedText ("0:00");
						updatePlayPauseButtons (false);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility (View.VISIBLE);
							}
						}
						// On stop, any real title is cleared; the "no track" placeholder stays.
						if (statusText != null && !statusText.equals (getString (R.string.no_track))) {
							setTrackTitle ("");
						}
						break;
					case Playing:
						updatePlayerStatus();
						updatePlayPauseButtons (true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility (View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons (false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
					}
					// Each state change redraws the list so row indicators follow playback.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev628627.app651385.broadcast.POSITION_CHANGED".equals (action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra ("com.mivorio.dev628627.app651385.extra.SEEK_POSITION", 0);
						seekBar.setProgress (position);
						setElapsedText (TimeFormatter.format (position));
					} else {
						int position = intent.getIntExtra ("com.mivorio.dev628627.app651385.extra.SEEK_POSITION", 0);
						setElapsedText (TimeFormatter.format (position));
					}
				} else if ("com.mivorio.dev628627.app651385.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
					String text = intent.getStringExtra ("com.mivorio.dev628627.app651385.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the "no track" placeholder. New text is blanked while
					// stopped if a real title was showing, so a stopped player shows no title.
					if (text == null || text.length() == 0) {
						text = getString (R.string.no_track);
					} else {
						if (audioService != null && 
								audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && 
								statusText != null && 
								!statusText.equals (getString (R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle (text);
				} else if ("com.mivorio.dev628627.app651385.broadcast.TRACK_CHANGED".equals (action)) {
				} else if ("com.mivorio.dev628627.app651385.broadcast.ERROR".equals (action)) {
					String errorMessage = intent.getStringExtra ("com.mivorio.dev628627.app651385.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle (errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Syncs title, elapsed time and buttons with the service when it plays this playlist. The
	 * title is set only when titleView is null, which happens after onStop or playTrack, and the
	 * progress loop starts if playing.
	 */
	private void updatePlayerStatus() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.isActive()) {
				if (titleView == null) {
					setTrackTitle (audioService.getTrackTitle());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					setElapsedText (TimeFormatter.format (position));
				} else {
					setElapsedText ("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed (progressUpdater, 1000L);
					}
				}
			} else {
				setElapsedText ("0:00");
			}

			updatePlayPauseButtons (audioService.isPlaying());
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_SET".equals (action)) {
			} else if ("com.mivorio.dev628627.app651385.SetRingtoneService.ERROR".equals (action)) {
			}
		}
	}

	private static final String CACHE_FILE = "Radio184977_cache.dat";

	/**
	 * Reads the shuffle mode in order: saved preference, local playlist, service, then SEQUENTIAL.
	 * valueOf throws when the stored name is not a ShuffleMode.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		String savedMode = getSharedPreferences (
				"com.mivorio.dev628627.app651385.AudioActivity", Context.MODE_PRIVATE)
				.getString ("PLAYLIST_MODE", null);
		if (savedMode != null) {
			mode = ShuffleMode.valueOf (savedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to both the local playlist and the one the service plays, persists it under
	 * PLAYLIST_MODE, and shows message when non-empty.
	 */
	private void setShuffleMode (ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist playing;
		if (audioService != null) {
			playing = audioService.getPlaylist();
		} else {
			playing = null;
		}
		if (playing != null) {
			playing.shuffleMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences (
				"com.mivorio.dev628627.app651385.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString ("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast (message);
		}
	}

	/**
	 * Asks the manager service to build the playlist from the resource arrays. The result comes
	 * back as a PLAYLIST_EXPANDED broadcast and, with SAVE_AFTER_EXPANDING, is also written to
	 * PLAYLIST_FILE.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent ("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), 
				Radio184977_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio184977/radio_playlist_651385_628627_184977";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.className = getClass().getName();

		// The manager reads its settings (folder, modes, class name) from this static playlist, so
		// it must be set before startService.
		Radio184977_PlaylistManager.setCurrentPlaylist (builder.build());

		intent.putExtra ("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Radio184977_track_files);
		intent.putExtra ("com.mivorio.dev628627.app651385.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Radio184977_track_titles);
		intent.putExtra ("com.mivorio.dev628627.app651385.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Radio184977_track_descriptions);
		intent.putExtra ("com.mivorio.dev628627.app651385.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Radio184977_track_types);
		intent.putExtra ("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

		intent.putExtra ("com.mivorio.dev628627.app651385.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService (intent);

		showRefreshProgress();
	}

	/**
	 * Asks the manager to load PLAYLIST_FILE if it is no older than maxAgeMilliSecs. Success
	 * arrives as PLAYLIST_LOADED; failure as PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist (long maxAgeMilliSecs) {
		Intent intent = new Intent ("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.action.LOAD", null, 
				this, Radio184977_PlaylistManager.class);
		intent.putExtra ("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra ("com.mivorio.dev628627.app651385.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliSecs);
		startService (intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent ("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.action.SAVE", null, 
				this, Radio184977_PlaylistManager.class);
		intent.putExtra ("com.mivorio.dev628627.app651385.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The playlist is handed over through a static field before the service starts, since the
		// intent carries only the file name.
		Radio184977_PlaylistManager.setCurrentPlaylist (playlist);
		startService (intent);
	}

	/**
	 * Shows the current playlist, creating the adapter on first use, restores the scroll position
	 * saved by savePlaybackState, and runs any pending autoplay.
	 */
	private void updatePlaylistAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter (new PlaylistAdapter (this, this, this, playlist,
						R.layout.audio_list_row_radio184977));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist (playlist);
				}
			}

			SharedPreferences prefs = getPreferences (MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt ("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition (listIndex);
				}
			}

			if (autoPlayPending && playlist != null && audioService != null) {
				boolean active = playlist.isSameAs (audioService.getPlaylist());
				// Reads as stopped, or (paused and on another playlist). A paused service on this
				// playlist is left paused, and the pending flag is consumed either way.
				if (audioService.isStopped() || audioService.isPaused() && !active) {
					playTrack (0);
				}
				autoPlayPending = false;
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies manager results: a loaded or expanded playlist replaces the local one,
		 * NOT_LOADED starts an expansion, and an expansion error hides the spinner.
		 */
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
				// Worked out before the playlist is replaced: true when the service exists and
				// either has no playlist or holds the same one, so it should switch to the new
				// copy.
				boolean wasActive = !(audioService == null || 
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs (playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = 
					Radio184977_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// A loaded playlist always starts with repeat OFF and the saved shuffle mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist (playlist);

					updatePlaylistAdapter();

					// Re-saves the playlist so the file carries the modes just applied.
					savePlaylist();

					if (wasActive) {
						audioService.setPlaylist (playlist);
						audioService.playerType = 3;
					}

					updatePlayerStatus();

					if (audioService != null) {
						if (isPlaylistActive()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {
				boolean wasActive = !(audioService == null || 
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs (playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = 
					Radio184977_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist (playlist);

					updatePlaylistAdapter();

					// No save here; the expansion request already asked the manager to save.
					if (wasActive) {
						audioService.setPlaylist (playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();
			} else if ("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)) {
			} else if ("com.mivorio.dev628627.app651385.Radio184977.PlaylistManager.broadcast.ERROR".equals (action)) {
				String status = intent.getStringExtra ("com.mivorio.dev628627.app651385.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf (status);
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

	/**
	 * Carries the service's playback position into a freshly loaded copy of the same playlist,
	 * then installs it in the service. If the service plays a different playlist, it returns
	 * without installing anything.
	 */
	private void applyPlaylist (Playlist source) {
		if ((audioService != null) && (source != null)) {
			Playlist active = audioService.getPlaylist();
			if (active != null) {
				Playlist.ensureLoaded();
				if (!active.isEqualTo (playlist)) {
					if (!active.isSameAs (source)) {
						return;
					}
					// The service playlist's index is kept if it still points at the playing item;
					// otherwise the item is searched for in source, first as an item and then by
					// url, giving -1 when absent.
					int position = active.getCurrentIndex();
					if ((position == -1) || 
							!AudioItem.isSame (active.getItem (position), 
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							position = source.indexOf (item);
							if (position == -1) {
								position = source.indexOf (item.url);
							}
						} else {
							position = -1;
						}
					}
					// An index that is not valid for source, such as -1, leaves source's index
					// alone.
					if (source.isValidIndex (position)) {
						source.setCurrentIndex (position);
					}
				}

				source.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist (source);
			audioService.playerType = 3;
		}
	}

	private Toast toast = null;

	/**
	 * Reuses one Toast so a new message replaces the one on screen instead of queuing; null or
	 * empty text is ignored.
	 */
	private void showToast (String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText (text);
				toast.show();
			}
		}
	}

	/**
	 * Records the text in statusText for saving and shows it, looking the view up if needed.
	 */
	private void setTrackTitle (String status) {
		statusText = status;
		if (titleView == null) {
			titleView = (TextView)findViewById (R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText (status);
		}
	}

	/**
	 * Makes position current, hands the playlist to the service and starts playback of that index.
	 * Nothing is sent when the adapter has no item there or the service is not bound yet.
	 */
	private void playTrack (int position) {
		if (playlist != null) {
			playlist.setCurrentIndex (position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem (position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist (playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay (false);

			Intent intent = new Intent (audioService.getPlayAction(), 
					null, this, audioService.getClass());
			intent.putExtra ("com.mivorio.dev628627.app651385.extra.TRACK_INDEX", position);
			startService (intent);

			// Cleared so updatePlayerStatus rewrites the title for the new track.
			titleView = null;
			// Also binds with the play intent when no connection exists yet, so onServiceConnected
			// can sync the screen.
			if (!serviceBound) {
				bindRequested = true;
				bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerStatus();
			}
		}
	}

	/**
	 * Shows the spinner in the refresh item, or records the request in refreshPending when the
	 * menu is not built yet; onCreateOptionsMenu applies it later.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView (refreshItem,
					R.layout.actionbar_indeterminate_progress);

			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Also clears a deferred request, so a menu built later shows no spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView (refreshItem, null);
		}

		refreshPending = false;
	}

	private boolean canWriteSettings() {
		// Before API 23 the grant is implied, so this is true there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Stores the command and position, then asks the user to open the system write-settings
	 * screen. OK starts it with request code 50, handled in onActivityResult; any other button or
	 * a cancel clears the pending request.
	 */
	private void requestWriteSettingsPermission (int command, int position) {
		pendingRequestCode = command;
		pendingTrackIndex = position;

		final int INTENT_MANAGE_WRITE_SETTINGS = 50;

		showChoiceDialog (getString (R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev628627.app651385"));
					startActivityForResult(intent, INTENT_MANAGE_WRITE_SETTINGS);
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Second step of setting a sound: with storage write permission it sets the sound at once;
	 * without it, it asks, showing a rationale first when the system advises one. The command
	 * doubles as the permission request code.
	 */
	private void setSoundWithPermission (int command, int position) {
		pendingRequestCode = command;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission (this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale (this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog (getString (R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions (Radio184977.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions (this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						command);
			}
		} else {
			// Commands map to sound types: 1 to ringtone, 2 to notification, 3 to alarm (type 4);
			// other values do nothing. The pending request is cleared in each case.
			switch (command) {
			case 1:
				setAsSound (pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
				break;
			case 2:
				setAsSound (pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound (pendingTrackIndex, RINGTONE_TYPE_ALARM);
				break;
			default:
				break;
			}
			
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showChoiceDialog (String message, 
			DialogInterface.OnClickListener listener, 
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder (this)
		.setMessage (message)
		.setPositiveButton (android.R.string.ok, listener)
		.setNegativeButton (android.R.string.cancel, listener)
		.setOnCancelListener (cancelListener)
		.create()
		.show();
	}

	/**
	 * Sound type values sent to SetRingtoneService; alarm is 4, not 3, so they differ from the
	 * command numbers.
	 */
	private final static int RINGTONE_TYPE_RINGTONE = 1;
	private final static int RINGTONE_TYPE_NOTIFICATION = 2;
	private final static int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Text for the sound type in error toasts; any value other than the three constants throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName (int soundType) {
		String type;
		switch (soundType) {
		case RINGTONE_TYPE_RINGTONE:
			type = getString (R.string.ringtone);
			break;
		case RINGTONE_TYPE_NOTIFICATION:
			type = getString (R.string.notification_sound);
			break;
		case RINGTONE_TYPE_ALARM:
			type = getString (R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException ("Invalid type: " + soundType);			
		}
		return type;
	}

	/**
	 * Sends the item at position to SetRingtoneService as the given sound type. It refuses with a
	 * toast when external storage is not mounted, there is no playlist, the index is invalid, the
	 * item is a live stream, or a ringtone is asked for on a device without a phone.
	 */
	private void setAsSound (int position, int soundType) { 
		if (Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex (position) ? 
						playlist.getItem (position) : null;
				if (audioItem != null) {
					if (audioItem.stream.isLive()) {
						Toast.makeText (this, getString (R.string.unable_to_set_live_stream,
								getSoundTypeName (soundType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && soundType == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent (this, 
								SetRingtoneService.class);
						intent.putExtra ("com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra ("com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_FOLDER", 
								playlist.folder);
						intent.putExtra ("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_TYPE", 
								soundType);
						startService (intent);
					}
				}
				else {
					Toast.makeText (this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText (this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText (this,
					getString (R.string.unable_to_set_no_external_storage, getSoundTypeName (soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies the repeat mode to the service and the local playlist, persists it under
	 * REPEAT_MODE, and shows message when non-empty.
	 */
	private void setRepeatMode (RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode (mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences (
				"com.mivorio.dev628627.app651385.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString ("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast (message);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service
	 * holds this playlist, play otherwise.
	 */
	private void updatePlayPauseButtons (boolean playing) {
		boolean playActive = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById (R.id.play);
		}
		if (playButton != null) {
			if (playActive) {
				playButton.setVisibility (View.GONE);
			} else {
				playButton.setVisibility (View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById (R.id.pause);
		}
		if (pauseButton != null) {
			if (playActive) {
				pauseButton.setVisibility (View.VISIBLE);
			} else {
				pauseButton.setVisibility (View.GONE);
			}
		}
	}

	/**
	 * Looks the time view up on first use; later calls reuse it.
	 */
	private void setElapsedText (String elapsed) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById (R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText (elapsed);
		}
	}

	/**
	 * Saves the first fully visible row (0 when none is) for updatePlaylistAdapter, plus the
	 * playlist's playback state and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			listIndex = listIndex == -1 ? 0 : listIndex;

			SharedPreferences prefs = getPreferences (MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt ("listIndex", listIndex);
					if (playlist != null) {
						editor.putString ("playerState", playlist.playbackState.name());
						editor.putInt ("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// True if the cached copy of the given uri exists on disk
	private boolean hasCachedFile (String uri) {
		return cacheService != null && uri != null && uri.length() > 0 &&
				new File (cacheService.getFilePath (uri)).exists();
	}

	/**
	 * Off the main thread, brings the cache service's records for each playlist item in line with
	 * the file system and with what the service plays, then redraws the list if any record
	 * changed. owner must be set before execute, since both steps dereference it.
	 */
	final class CacheRefreshTask extends AsyncTask<Void,Void,Boolean> {
		Radio184977 owner;
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground (Void... args) {
			boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean playlistActive;
				AudioItem currentItem;

				// Read once so the whole pass uses the same preferences.
				boolean keepCache = CachePreferences.isKeepCache();
				boolean autoDownload = CachePreferences.isAutoDownload();

				if (owner.audioService != null) {
					playlistActive = owner.playlist.isSameAs (owner.audioService.getPlaylist());
					// When the service plays another playlist, an empty item is used as the
					// current one, so no row counts as current.
					currentItem = playlistActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int position = 0; position < count && !isCancelled(); position++) {
						AudioItem audioItem = owner.playlist.getItem(position);
						if (audioItem != null) {
							String uri = audioItem.url;
							boolean isCurrentItem = audioItem.isSameTrack (currentItem);

							if (owner.cacheService.contains (uri)) {
								CacheItem info = owner.cacheService.getItem (uri);
								if (info.downloaded) {
									// A record marked downloaded is reset when the cache is not to
									// be kept or the file is gone.
									if (!keepCache || !owner.hasCachedFile (uri)) {
										owner.cacheService.setDownloaded (uri, false);
										changed = true;
									}
								}
								
								CacheItem.CacheState status = info.state;
								// Queued items are downloaded when auto-download is on, if
								// downloadable and not live. A row marked playing or streaming
								// that is no longer current is set to STOPPED.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && 
											!audioItem.stream.isLive()) {
										owner.cacheService.download (audioItem.url, false, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING || 
										status == CacheItem.CacheState.STREAMING) {
									if (!playlistActive || !isCurrentItem) {
										owner.cacheService.setStatus (uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current row's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playlistActive && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus (uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										owner.cacheService.setStatus (uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus (uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = owner.playlist.size();
					for (int position = 0; position < count && !isCancelled(); position++) {
						AudioItem audioItem = owner.playlist.getItem(position);
						if (audioItem != null) {
							String uri = audioItem.url;

							if (owner.cacheService.contains (uri)) {
								CacheItem info = owner.cacheService.getItem (uri);
								if (info.downloaded) {
									if (!keepCache || !owner.hasCachedFile (uri)) {
										owner.cacheService.setDownloaded (uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute (Boolean changed) {
			// The list is redrawn only for a finished pass that changed something.
			if (!isCancelled() && changed) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Ends the fetch and, on the main thread, removes the spinner, fills the info fields from the
	 * item and the stream status, then opens the info dialog. Any other info fields are cleared,
	 * and the scroll starts at the top.
	 */
	private void showTrackInfo (final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post (new Runnable() {
				@Override
				public void run() {
					removeDialog (DIALOG_PROGRESS);

					String newline = System.getProperty ("line.separator");
					// Empty info, and a null one, show only the item's title and no stream status
					// section.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String title = shoutcastInfo.getSongTitle();
						// A current song title is appended after a blank line under the station
						// title.
						if (title.length() > 0) {
							trackInfoTitle = audioItem.title + 
							newline + newline + title;
						} else {
							trackInfoTitle = audioItem.title;
						}
						StringBuilder builder = new StringBuilder();
						// An online value of 0 shows as offline; any other value shows as online.
						builder.append (shoutcastInfo.online == 0 ? 
								getString (R.string.metadata_status_offline) : 
									getString (R.string.metadata_status_online));
						builder.append (newline);					
						builder.append (getString (R.string.metadata_current_listeners, 
								shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
						builder.append (newline);					
						builder.append (getString (R.string.metadata_peak_listeners, 
								shoutcastInfo.peakListeners));
						builder.append (newline);
						builder.append (getString (R.string.metadata_max_listeners, 
								shoutcastInfo.maxListeners));
						builder.append (newline);
						builder.append (getString (R.string.metadata_bitrate, 
								shoutcastInfo.bitrate));
						trackInfoShoutcast = builder.toString();
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog (DIALOG_TRACK_INFO);

					if (isNewTrackInfoUrl (audioItem.url)) {
						Analytics.trackEvent ("Radio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent ("Radio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * False for null and for the uri whose status page last failed; true otherwise.
	 */
	private boolean isNewTrackInfoUrl (String uri) {
		return uri != null && !uri.equals (lastBadHtml) ;
	}

	/**
	 * True when the telephony service reports a phone type other than NONE. A missing
	 * TelephonyManager counts as having a phone.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService (
				Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			hasPhoneService = phoneType != TelephonyManager.PHONE_TYPE_NONE; 
		} else {
			hasPhoneService = true;
		}
		return hasPhoneService;
	}

	/**
	 * Feature switches: ringtone, notification and alarm entries are off, the share context entry
	 * is on, and the share options item is removed.
	 */
	private boolean ringtoneEnabled = false;

	private boolean notificationEnabled = false;

	private boolean alarmEnabled = false;

	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = false;
}
