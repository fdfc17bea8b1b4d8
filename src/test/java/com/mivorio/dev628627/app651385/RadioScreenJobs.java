/*
 * A shared suite that each radio screen's test runs by passing its activity class, a reader for
 * its playlist manager's stored status, and the title and description expected in the asset's info
 * dialog. Before each test a local station is started, an AndroidHost is created, and
 * RadioScreen.open waits until the list has rows and AudioService holds a playlist; after each
 * test the station is stopped. Every test drives the screen through views, context items and
 * menus, then waits with host.runUntil, because playback, list expansion and info lookups finish
 * later than the tap that starts them.
 */
package com.mivorio.dev628627.app651385;

import static com.mivorio.dev628627.app651385.RadioScreen.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import station.StationServer;

/**
 * A radio screen's jobs, one test each, driven as its user would; each screen's test names the screen and what it
 * does its own way. Rows (radio1849NN.xml): the asset, the live stream, and the streams its .pls (and, in 974, .m3u)
 * entries expand to, all on the station stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RadioScreenJobs<T extends MivorioActivity> {
    private final Class<T> type;
    /**
     * Given the activity as its context, this returns the status the screen's playlist manager has
     * stored; it is polled until it reports SAVED.
     */
    private final Function<ContextWrapper, PlaylistStatus> savedStatus;
    private final String assetInfoTitle;
    /**
     * A null value means the description section must be hidden, because RadioScreen.shown returns
     * null for a hidden view.
     */
    private final String assetInfoDescription;
    /**
     * These three are created again for every test in open, so no test sees another test's station
     * or screen.
     */
    private StationServer station;
    private AndroidHost host;
    private RadioScreen<T> screen;

    /**
     * @param savedStatus          the screen's playlist manager's stored status
     * @param assetInfoTitle       the asset's info dialog title: the tag's, or the row's where the screen keeps it
     * @param assetInfoDescription the row's description beside the tags, or null where the screen shows none
     */
    RadioScreenJobs(Class<T> type, Function<ContextWrapper, PlaylistStatus> savedStatus, String assetInfoTitle,
                    String assetInfoDescription) {
        this.type = type;
        this.savedStatus = savedStatus;
        this.assetInfoTitle = assetInfoTitle;
        this.assetInfoDescription = assetInfoDescription;
    }

    @Before
    public void open() throws Exception {
        // The station starts before the screen so that the playlist entries can be expanded
        // against it while the screen opens.
        station = AndroidHost.startStation();
        host = new AndroidHost();
        screen = RadioScreen.open(host, type);
    }

    @After
    public void stopStation() {
        // Tests that stop the station earlier use that to check how the screen behaves with the
        // station offline.
        station.stop();
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    @Test
    public void opensTheExpandedListAndRefreshExpandsItAgain() throws Exception {
        // Row 0 keeps its own title, "Station jingle", while row 2 is an expanded entry titled
        // from the station's tag, "Station Jingle"; only the case of the J differs.
        assertEquals("Station jingle", screen.rowTitle(0));
        assertEquals("Live", screen.rowTitle(1));
        assertEquals("Station Jingle", screen.rowTitle(2));
        // The last playlist entry is the live stream's address.
        assertEquals("http://localhost:8765/stream", audio().getPlaylist().getUri(audio().getPlaylist().size() - 1));

        // The old playlist object is kept so that the wait below can see a new one replace it.
        Playlist expanded = audio().getPlaylist();
        assertTrue(host.chooseOptionsItem(screen.activity, R.id.refresh));
        MenuItem refresh = screen.menuItem(R.id.refresh);
        // The refresh item shows an action view while expanding; clearing it marks the end of the
        // refresh.
        assertNotNull(refresh.getActionView());
        host.runUntil("the list expanded again", () -> audio().getPlaylist() != expanded && refresh.getActionView() == null);

        // Saved after expanding: a screen opened later loads it, with nothing to fetch.
        host.runUntil("the list saved", () -> savedStatus.apply(screen.activity) == PlaylistStatus.SAVED);
        // With the station down, a newly opened screen cannot expand anything, so its third row
        // can only come from the saved list.
        station.stop();
        assertEquals("Station Jingle", RadioScreen.open(host, type).rowTitle(2));
    }

    @Test
    public void playsTheTappedTrackAndTheControlsDriveTheService() throws Exception {
        screen.row(0).performClick();
        host.runUntil("playing", () -> audio().isPlaying() && "Station jingle".equals(screen.text(R.id.track_title)));
        // Once the current time moves off 0:00, the screen is receiving progress from the service.
        host.runUntil("the time", () -> !"0:00".equals(screen.text(R.id.time_current)));

        screen.tap(R.id.pause);
        host.runUntil("paused", () -> audio().isPaused() && screen.isShown(R.id.play) && !screen.isShown(R.id.pause));
        // There are two waits, one for hidden and one for shown again, because while paused the
        // current time blinks.
        host.runUntil("the time blinking", () -> !screen.isShown(R.id.time_current));
        host.runUntil("the time blinking", () -> screen.isShown(R.id.time_current));

        screen.tap(R.id.play);
        host.runUntil("playing again", () -> audio().isPlaying() && screen.isShown(R.id.pause));
        screen.tap(R.id.next);
        // Next moves from row 0 to row 1, "Live", and Prev returns to row 0.
        host.runUntil("the next track", () -> audio().isPlaying() && "Live".equals(screen.text(R.id.track_title)));
        screen.tap(R.id.prev);
        host.runUntil("the previous track", () -> "Station jingle".equals(screen.text(R.id.track_title)));

        screen.tap(R.id.stop);
        // Stop resets the shown time to 0:00, and the seek bar to 0.
        host.runUntil("stopped", () -> audio().isStopped() && "0:00".equals(screen.text(R.id.time_current)));
        SeekBar seekBar = screen.activity.findViewById(R.id.seekbar);
        assertEquals(0, seekBar.getProgress());
        screen.tap(R.id.play);
        host.runUntil("the seek bar moving", () -> seekBar.getProgress() > 0);
        // Play after Stop starts again from the first track.
        assertEquals(0, audio().getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() throws Exception {
        Playlist playlist = audio().getPlaylist();
        // Each indicator tap toggles or cycles its mode and shows a toast: shuffle switches
        // between SHUFFLE and SEQUENTIAL, and repeat goes from OFF to ONE_TRACK to ALL_TRACKS and
        // back to OFF.
        screen.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        screen.tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        screen.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        screen.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        screen.tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        screen.tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);

        host.chooseOptionsItem(screen.activity, R.id.shuffle_mode_off);
        host.chooseOptionsItem(screen.activity, R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // The six toasts come from the six indicator taps, including the ALL_TRACKS one whose text
        // is not checked; the two menu choices add none.
        assertEquals("the menu items show no toast", 6, ShadowToast.shownToastCount());
    }

    @Test
    public void showsTheStreamStatusOrTheTagsAndCancelsOrFallsBack() throws Exception {
        Dialog info = screen.trackInfo(1);
        // For the live row, the title joins the row's title and the station's current song with a
        // blank line between them, and the status comes from the station's reply.
        assertEquals("Live\n\nStation Jingle", shown(info, R.id.title_text));
        assertEquals("On air\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\nBitrate: 64 kbit/s",
                shown(info, R.id.shoutcast_text));
        info.dismiss();

        info = screen.trackInfo(0);
        assertEquals(assetInfoTitle, shown(info, R.id.title_text));
        assertEquals("The Test Band", shown(info, R.id.artist_text));
        assertEquals("Station Sounds", shown(info, R.id.album_text));
        assertEquals("2026", shown(info, R.id.year_text));
        assertEquals(assetInfoDescription, shown(info, R.id.description_text));
        // The asset has no station status, so that section is hidden.
        assertNull(shown(info, R.id.shoutcast_text));
        info.dismiss();

        // Cancelled while the lookup is still to run: its result, when it comes, shows nothing.
        List<Runnable> lookups = new ArrayList<>();
        // The executor is replaced with a list that collects the lookup's work, so the cancel
        // happens before any lookup has run.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        host.chooseContextItem(screen.activity, screen.row(1), "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // 300 ms of host time lets the cancel be handled before the lookup runs.
        host.run(Duration.ofMillis(300));
        // The default executor is restored before the collected lookups are run, so any follow-up
        // tasks they start run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        lookups.forEach(Runnable::run);
        host.run(Duration.ofMillis(300));
        assertFalse(progress.isShowing());
        // No new dialog appeared after the late result: the progress dialog is still the latest
        // one, and it stays closed.
        assertSame(progress, ShadowDialog.getLatestDialog());

        station.stop();
        info = screen.trackInfo(1);
        // With the station stopped, the lookup fails and the dialog falls back to the row's own
        // title and description, without a status section.
        assertEquals("Live", shown(info, R.id.title_text));
        assertEquals("The station's live stream", shown(info, R.id.description_text));
        assertNull(shown(info, R.id.shoutcast_text));
    }

    @Test
    public void sharesTheTrackOpensPreferencesAndGoesUpHome() throws Exception {
        host.chooseContextItem(screen.activity, screen.row(1), "Share");
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to", then the row's title, then its address.
        assertEquals("Listening to Live http://localhost:8765/stream", share.getStringExtra(Intent.EXTRA_TEXT));

        host.chooseOptionsItem(screen.activity, MivorioActivity.MENU_PREFERENCES);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());

        host.chooseOptionsItem(screen.activity, android.R.id.home);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
        // Up starts HomeActivity and finishes this screen.
        assertTrue(screen.activity.isFinishing());
    }
}
