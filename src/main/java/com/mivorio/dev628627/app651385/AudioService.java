package com.mivorio.dev628627.app651385;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The app's playback service. Screens bind to it (any action) and share their Playlist with it
 * through setPlaylist, then start it with the actions it hands out (getPlayAction() ...). It plays
 * through MediaPlayer and reports back with global broadcasts of the STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR actions below.
 */
public class AudioService extends Service {

    /** Playback states; the constant names are broadcast and saved as text, so they stay as spelled. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PACKAGE = "com.mivorio.dev628627.app651385";

    public static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    public static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    public static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    public static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";

    public static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = PACKAGE + ".extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    /** Written by the screens (always 3, a streaming playlist) and sent back with each state. */
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /** Whether player has finished preparing; a pause while it prepares holds the track until PLAY. */
    private boolean prepared;
    private PlaybackState playbackState = PlaybackState.Stopped;
    /** When set, a playlist handed over by setPlaylist starts playing at its current index. */
    private boolean autoPlay;

    private final RepeatingTask positionTicker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                broadcast(intent);
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            if (playlist != null) {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
            }

        } else if (ACTION_PAUSE.equals(action)) {
            pause();

        } else if (ACTION_STOP.equals(action)) {
            stop();

        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }

        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the screen's own instance: its current index follows the track played here. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        if (autoPlay && playlist != null && playbackState == PlaybackState.Stopped) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The now-playing text: the current track's title, or its url when it has none. */
    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.url : currentItem.title;
    }

    /** Elapsed milliseconds of the current track, or -1 when none is known. */
    public int getPosition() {
        if (player != null && (playbackState == PlaybackState.Playing || (playbackState == PlaybackState.Paused && prepared))) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /** A track is loaded: preparing, playing or paused. */
    public boolean isActive() {
        return currentItem != null && playbackState != PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** The current track plays from its remote url (not from the APK assets). */
    public boolean isStreaming() {
        return isActive() && !currentItem.isAsset();
    }

    /** Stops the current track and forgets its position, so the next play starts it from 0. */
    public void reset() {
        stop();
    }

    /** Resumes the paused track when it is the one asked for; otherwise plays the track at index. */
    private void play(int index) {
        if (!playlist.isValidIndex(index)) {
            return;
        }

        boolean sameTrack = player != null && index == playlist.getCurrentIndex()
                && AudioItem.isSame(playlist.getItem(index), currentItem);

        if (sameTrack && playbackState == PlaybackState.Paused && !prepared) {
            setState(PlaybackState.Preparing);

        } else if (sameTrack && playbackState == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
            positionTicker.start();

        } else if (!sameTrack) {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);

        if (item == null) {
            return;
        }

        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;

        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        broadcast(text);

        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        prepared = false;
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp == player) {
                    prepared = true;
                }
                if (mp == player && playbackState == PlaybackState.Preparing) {
                    mp.start();
                    setState(PlaybackState.Playing);
                    positionTicker.start();
                }
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == player) {
                    onTrackEnded();
                }
            }
        });

        // Returning true keeps MediaPlayer from calling the completion listener after an error.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    fail();
                }
                return true;
            }
        });

        try {
            if (item.isAsset()) {
                String path = TextUtils.isEmpty(playlist.folder) ? item.url : playlist.folder + "/" + item.url;
                AssetFileDescriptor descriptor = getAssets().openFd(path);

                try {
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }

            } else {
                mediaPlayer.setDataSource(item.url);
            }

            mediaPlayer.prepareAsync();

        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** At the end of a track the playlist's repeat and shuffle modes pick the next one, if any. */
    private void onTrackEnded() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void pause() {
        if (playbackState == PlaybackState.Preparing && player != null) {
            setState(PlaybackState.Paused);
        } else if (playbackState == PlaybackState.Playing && player != null) {
            player.pause();
            positionTicker.stop();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Still bound screens keep the service alive; otherwise it may go now.
        stopSelf();
    }

    /** Stopped comes first: the screens blank their title on Stopped and then show the error there. */
    private void fail() {
        String name = getTrackTitle();
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_cannot_play, name));
        broadcast(intent);
    }

    private void releasePlayer() {
        positionTicker.stop();

        if (player != null) {
            MediaPlayer old = player;
            player = null;
            old.release();
        }
    }

    private void setState(PlaybackState state) {
        playbackState = state;

        if (playlist != null) {
            playlist.playbackState = state;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcast(intent);
    }

    /** Global broadcasts in the default category, kept within this app. */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
