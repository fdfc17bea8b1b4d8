/*
 * Plays a three-track list through AudioService on Robolectric's shadow MediaPlayer. Every URL is
 * registered with a 5000 ms length and a 200 ms preparation, so playback moves only as the tests
 * idle the main looper. A receiver registered in setUp collects the service's broadcasts into one
 * list. take() filters that list, while states() reads the STATE sequence and also empties it, so
 * each assertion sees only what followed the previous states() call.
 */
package com.mivorio.dev628627.app651385;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives AudioService as the screens do: bind, setPlaylist, then start intents with its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.mivorio.dev628627.app651385.";
    /**
     * Idle times are built from these two values; e.g. PREPARE_DELAY + DURATION + 100 = 5300 ms
     * covers preparing and playing a whole track with 100 ms to spare.
     */
    private static final int DURATION = 5000;
    private static final int PREPARE_DELAY = 200;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper as broadcasts arrive; only states() clears it.
     */
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // A broadcast matches only if the filter holds every category the intent carries, so
        // DEFAULT is added for broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        bind.putExtra(P + "extra.PLAYER_TYPE", 3);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceReference.get();

        String[] urls = {"http://localhost/one.mp3", "http://localhost/two.mp3", "http://localhost/three.mp3"};
        for (String url : urls) {
            // Each registration tells the shadow player how long the track lasts and how long
            // preparing it takes.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE_DELAY));
        }
        playlist = new Playlist.PlaylistBuilder("Radio/list", "List")
                .addTracks(urls, new String[] {"One", "Two", "Three"}, new String[] {"", "", ""}, new String[] {"file", "file", "stream"})
                .build();
        service.setPlaylist(playlist);
        service.playerType = 3;
        service.setAutoPlay(false);
    }

    private void send(String action, Integer trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex != null) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        // Every command reuses start id 1. idle(0) then runs what the command posted, broadcast
        // delivery included, without moving the clock.
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    private void idle(int millis) {
        // Advances the main looper's clock by millis and runs everything due by then, which is
        // what moves playback forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<Intent> take(String broadcast) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The STATE extras sent since the last call, in order. */
    private String states() {
        StringBuilder text = new StringBuilder();
        for (Intent intent : take("STATE_CHANGED")) {
            text.append(text.length() > 0 ? "," : "").append(intent.getStringExtra(P + "extra.STATE"));
        }
        // Clears every collected broadcast, not just the state changes, so any take() after this
        // sees only what followed.
        received.clear();
        return text.toString();
    }

    @Test
    public void playsTrackPausesResumesAndStops() {
        // Before preparation ends, only the track change, its title and Preparing have been sent.
        send(service.getPlayAction(), 1);
        assertEquals(1, take("TRACK_CHANGED").size());
        assertEquals("Two", take("NOW_PLAYING_TEXT_CHANGED").get(0).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals("Preparing", states());

        idle(PREPARE_DELAY);
        Intent playing = take("STATE_CHANGED").get(0);
        AudioItem item = playing.getParcelableExtra(P + "extra.CURRENT_ITEM");
        assertEquals("http://localhost/two.mp3", item.url);
        assertEquals(3, playing.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertEquals("Playing", states());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("Two", service.getTrackTitle());
        assertTrue(service.isStreaming());

        // The wide bounds on the last position keep the check from depending on the exact interval
        // between updates.
        idle(1600);
        List<Intent> positions = take("POSITION_CHANGED");
        assertTrue(positions.size() >= 2);
        int last = positions.get(positions.size() - 1).getIntExtra(P + "extra.SEEK_POSITION", -1);
        assertTrue(last >= 1000 && last <= 1600);

        // InterstitialHelperBase takes the item of the first Paused state it awaits.
        InterstitialHelperBase.registerStateReceiver(app);
        // Setting the flag makes the receiver take the item of the next pause, and the asserts
        // below show it clears the flag once it has.
        InterstitialHelperBase.awaitingItem = true;
        send(service.getPauseAction(), null);
        assertEquals("Paused", states());
        InterstitialHelperBase.unregisterStateReceiver(app);
        assertEquals("Two", InterstitialHelperBase.pendingAudioItem.title);
        assertFalse(InterstitialHelperBase.awaitingItem);
        int pausedAt = service.getPosition();
        idle(2000);
        assertTrue(take("POSITION_CHANGED").isEmpty());
        assertEquals(pausedAt, service.getPosition());

        // Playing the paused index again resumes it: Playing follows directly, with no new
        // Preparing.
        send(service.getPlayAction(), 1);
        assertEquals("Playing", states());
        idle(1000);
        // After 1000 ms the position must have moved at least 900 ms, which allows 100 ms of
        // slack.
        assertTrue(service.getPosition() >= pausedAt + 900);

        send(service.getStopAction(), null);
        assertEquals("Stopped", states());
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void aPauseWhilePreparingHoldsTheTrackUntilPlay() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), null);
        idle(PREPARE_DELAY + 500);
        // Preparation ends during the idle but no Playing follows, because the track waits paused.
        // The next play then starts it without preparing again.
        assertEquals("Preparing,Paused", states());
        send(service.getPlayAction(), 0);
        assertEquals("Playing", states());

        send(service.getPlayAction(), 1);
        send(service.getPauseAction(), null);
        // A play on the same index while paused during preparation gives a second Preparing before
        // Playing.
        send(service.getPlayAction(), 1);
        idle(PREPARE_DELAY);
        assertEquals("Preparing,Paused,Preparing,Playing", states());
    }

    @Test
    public void nextAndPreviousMoveTheIndexAndTheEndFollowsRepeatMode() {
        // Each play, next and previous starts preparing the track it lands on. That gives three
        // Preparing, followed by the one Playing that only the last, track 0, reaches.
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), null);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPrevAction(), null);
        assertEquals(0, playlist.getCurrentIndex());
        idle(PREPARE_DELAY);
        List<Intent> texts = take("NOW_PLAYING_TEXT_CHANGED");
        // Entry 0 is the title sent by the first play, so entries 1 and 2 belong to next and
        // previous.
        assertEquals("Two", texts.get(1).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals("One", texts.get(2).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals("Preparing,Preparing,Preparing,Playing", states());

        // Repeat off: the last track ends and playback stops there.
        send(service.getPlayAction(), 2);
        idle(PREPARE_DELAY + DURATION + 100);
        assertEquals("Preparing,Playing,Stopped", states());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // The last track plays 200 ms after the send and ends 5000 ms later. The list then wraps
        // to index 0, which plays after another 200 ms.
        idle(PREPARE_DELAY + DURATION + PREPARE_DELAY);
        assertEquals("Preparing,Playing,Preparing,Playing", states());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Track 0 began playing at the end of the previous idle. After 5000 ms it ends, and 200 ms
        // later ONE_TRACK replays it, with one track change and the index unchanged.
        idle(DURATION + PREPARE_DELAY);
        assertEquals(1, take("TRACK_CHANGED").size());
        assertEquals("Preparing,Playing", states());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aSourceThatCannotBePlayedGivesErrorAndStopped() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        // Re-registered with a negative preparation delay so the shadow never finishes preparing
        // by itself, leaving the error to the test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/one.mp3"), new ShadowMediaPlayer.MediaInfo(DURATION, -1));

        send(service.getPlayAction(), 0);
        // The first player created in this test gets the error, and idle(0) then delivers the
        // broadcasts it causes.
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        idle(0);
        // ERROR comes after Stopped, whose receivers blank the title the error is shown in.
        assertEquals(P + "broadcast.ERROR", received.get(received.size() - 1).getAction());
        assertEquals(app.getString(R.string.error_cannot_play, "One"), take("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Preparing,Stopped", states());
        assertTrue(service.isStopped());

        // An asset the APK does not hold fails before preparing.
        Playlist assets = new Playlist.PlaylistBuilder("Radio/none", "Assets")
                .addTracks(new String[] {"missing.mp3"}, new String[] {"Missing"}, new String[] {""}, new String[] {"asset"})
                .build();
        service.setPlaylist(assets);
        // No error is injected here: the send alone yields the error and Preparing,Stopped.
        send(service.getPlayAction(), 0);
        assertNotNull(take("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Preparing,Stopped", states());
    }
}
