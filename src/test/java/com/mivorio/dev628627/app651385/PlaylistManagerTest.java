/*
 * Runs the Radio184974, Radio184984 and Radio184985 playlist managers with EXPAND, LOAD and CANCEL
 * intents and checks their results through broadcasts and static state. listen() registers one
 * receiver per manager for five broadcast names, all adding to received. await() idles the main
 * looper and polls received for a matching action. The expand tests either run a StationServer on
 * port 8765 or hold the port with a socket that never answers. Load tests cover fresh, stale,
 * missing and broken files. Cancelling during a hung read and the two managers without a screen
 * are also covered.
 */
package com.mivorio.dev628627.app651385;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import station.StationServer;

/**
 * The playlist managers started with intents, as the screens start them. The 974 track arrays name the station
 * stand-in at localhost:8765, so the station runs on that port here.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Ends with a dot so class-style names can be appended directly.
     */
    private static final String PKG = "com.mivorio.dev628627.app651385.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private StationServer station;
    private ServerSocket silent;

    @Before
    public void listen() {
        // The suffixes select the three managers; names follow PKG + "Radio1849" + suffix +
        // ".PlaylistManager.broadcast." + name.
        for (String nn : new String[]{"74", "84", "85"}) {
            IntentFilter filter = new IntentFilter();
            for (String b : new String[]{"ERROR", "PLAYLIST_EXPANDED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED"}) {
                filter.addAction(PKG + "Radio1849" + nn + ".PlaylistManager.broadcast." + b);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    received.add(intent);
                }
            }, filter);
        }
        // The current playlist is static, so it is cleared to keep a previous test's list out of
        // this one.
        Radio184974_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stopServers() throws Exception {
        // Either field stays null when a test did not bind that kind of server.
        if (station != null) {
            station.stop();
        }
        if (silent != null) {
            silent.close();
        }
    }

    /** Port 8765 may be held for a moment by another run on this machine: wait for it. */
    private void bind8765(boolean withStation) throws Exception {
        // Up to 201 attempts 300 ms apart, about 60 s of waiting in all, before the BindException
        // is rethrown.
        for (int tries = 0; ; tries++) {
            try {
                if (withStation) {
                    // The station answers with title "Station Jingle", which the first test finds
                    // on the expanded item at index 2.
                    station = new StationServer(StationServer.DEFAULT_PORT, new File("stubs/station/station.ogg"),
                            "Station Jingle", 8, 64).start();
                } else {
                    // Bound only to loopback; it accepts connections but never replies unless a
                    // test reads from it.
                    silent = new ServerSocket(StationServer.DEFAULT_PORT, 8, InetAddress.getLoopbackAddress());
                }
                return;
            } catch (BindException busy) {
                if (tries == 200) {
                    throw busy;
                }
                Thread.sleep(300);
            }
        }
    }

    /**
     * For example intent("74", "LOAD") has action PKG + "Radio184974.PlaylistManager.action.LOAD".
     */
    private Intent intent(String nn, String action) {
        return new Intent(PKG + "Radio1849" + nn + ".PlaylistManager.action." + action);
    }

    /**
     * Every manager is fed the Radio184974 arrays. SAVE_AFTER_EXPANDING makes a successful expand
     * also save to filename and broadcast PLAYLIST_SAVED.
     */
    private Intent expand(String nn, String filename) {
        return intent(nn, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Radio184974_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio184974_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio184974_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio184974_track_types)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The empty list a screen registers before EXPAND: only its folder (the identity) and modes. */
    private static Playlist emptyList() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.folder = PlaylistTest.FOLDER;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        return builder.build();
    }

    /** Starts the manager as Android would: its worker thread runs the job, broadcasts reach the main thread. */
    private ServiceController<? extends Service> start(Class<? extends Service> manager, Intent intent) {
        // Flags 0 and start id 1; a later command on the same controller can pass another id, as
        // the cancel test does.
        ServiceController<? extends Service> controller = Robolectric.buildService(manager, intent).create();
        controller.startCommand(0, 1);
        return controller;
    }

    /** Waits until a broadcast whose action ends with suffix arrives; returns it. */
    private Intent await(String suffix) throws InterruptedException {
        // Polls every 10 ms for up to 30 s; idling the main looper delivers queued broadcasts into
        // received. The first match in arrival order wins, so callers clear received between
        // stages to avoid matching an older broadcast.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().endsWith(suffix)) {
                    return intent;
                }
            }
        }
        throw new AssertionError("no " + suffix + " broadcast; got " + received);
    }

    @Test
    public void expandResolvesThePlsAndM3uEntriesAndSavesTheList() throws Exception {
        bind8765(true);
        Playlist empty = emptyList();
        // The manager expands the registered list in place of loading a new one, so it keeps this
        // list's identity.
        Radio184974_PlaylistManager.setCurrentPlaylist(empty);
        start(Radio184974_PlaylistManager.class, expand("74", "Radio184974_playlist.json"));

        // PLAYLIST_ID carries the list's folder.
        assertEquals(PlaylistTest.FOLDER, await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Radio184974_PlaylistManager.getCurrentPlaylist();
        // The expanded list counts as the same list as the empty one because both share the
        // folder.
        assertTrue(expanded.isSameAs(empty));
        assertEquals(PlaylistTest.FOLDER, expanded.folder);
        assertEquals(4, expanded.size());
        // Item 0 stays an asset; items 1 to 3 all resolve to the station's stream and are live.
        assertTrue(expanded.getItem(0).isAsset());
        for (int i = 1; i < 4; i++) {
            assertEquals("http://localhost:8765/stream", expanded.getItem(i).url);
            assertTrue(expanded.getItem(i).stream.isLive());
        }
        assertEquals("Station Jingle", expanded.getItem(2).title);
        assertEquals("Listed by the station's .m3u playlist", expanded.getItem(3).description);

        assertEquals("Radio184974_playlist.json", await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Radio184974_PlaylistManager.getStatus(app));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "Radio184974_playlist.json");
        // Reloading the saved file finds item 3 at index 3, so the file holds the expanded tracks
        // in order.
        assertEquals(3, file.getPlaylist(app).indexOf(expanded.getItem(3)));
    }

    @Test
    public void loadGivesAFreshFileAndRefusesAStaleOrMissingOne() throws Exception {
        Playlist saved = emptyList();
        // Written straight to the file, so LOAD reads exactly this list.
        new Playlist.PlaylistFile(saved).save(app, "Radio184974_playlist.json");
        start(Radio184974_PlaylistManager.class, intent("74", "LOAD").putExtra(EXTRA + "FILENAME", "Radio184974_playlist.json"));
        await("PLAYLIST_LOADED");
        assertTrue(Radio184974_PlaylistManager.getCurrentPlaylist().isSameAs(saved));
        assertEquals(PlaylistStatus.FRESH, Radio184974_PlaylistManager.getStatus(app));

        received.clear();
        // With MAX_AGE_MILLISECS at 10, waiting 20 ms makes the file older than allowed, so it is
        // refused as STALE.
        Thread.sleep(20);
        start(Radio184974_PlaylistManager.class, intent("74", "LOAD").putExtra(EXTRA + "FILENAME", "Radio184974_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        received.clear();
        start(Radio184974_PlaylistManager.class, intent("74", "LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        received.clear();
        // A truncated JSON body makes loading fail; the failure shows in the broadcast and in the
        // stored status.
        Files.write(new File(app.getFilesDir(), "Radio184974_playlist.json").toPath(), "{\"tracks\": [".getBytes());
        start(Radio184974_PlaylistManager.class, intent("74", "LOAD").putExtra(EXTRA + "FILENAME", "Radio184974_playlist.json"));
        assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio184974_PlaylistManager.getStatus(app));
    }

    @Test
    public void anUnreachablePlaylistIsAnExpandError() throws Exception {
        // Binding first waits out any other holder of the port; closing it right after leaves 8765
        // refusing connections.
        bind8765(false);
        silent.close(); // port 8765 now refuses connections
        Radio184974_PlaylistManager.setCurrentPlaylist(emptyList());
        start(Radio184974_PlaylistManager.class, expand("74", "Radio184974_playlist.json"));
        assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        // A failed expand writes no file.
        assertTrue(!new File(app.getFilesDir(), "Radio184974_playlist.json").exists());
    }

    @Test
    public void cancelStopsAnExpandWaitingOnTheNetwork() throws Exception {
        bind8765(false);
        final CountDownLatch asked = new CountDownLatch(1);
        final List<Socket> open = new ArrayList<>();
        // Accepts one connection and holds it open unanswered; the latch tells the test the
        // manager has reached the network.
        Thread server = new Thread(() -> {
            try {
                open.add(silent.accept()); // answers nothing, so the expand waits
                asked.countDown();
            } catch (Exception closed) {
                // the test is over
            }
        });
        server.start();
        Radio184974_PlaylistManager.setCurrentPlaylist(emptyList());
        ServiceController<? extends Service> manager = start(Radio184974_PlaylistManager.class,
                expand("74", "Radio184974_playlist.json"));
        // Fails if the manager has not connected within 20 s.
        assertTrue(asked.await(20, TimeUnit.SECONDS));
        long cancelledAt = System.currentTimeMillis();
        // The cancel goes to the same running service as a second start command.
        manager.withIntent(intent("74", "CANCEL")).startCommand(0, 2);
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        // Cancelling must end the blocked read well before any network timeout; 10 s is the
        // allowance.
        assertTrue("the wait ends at once", System.currentTimeMillis() - cancelledAt < 10_000);
        // Accepted sockets are closed here; the listening socket is closed in stopServers.
        for (Socket socket : open) {
            socket.close();
        }
    }

    @Test
    public void managersWithoutAScreenExpandAndLoadToo() throws Exception {
        bind8765(true);
        // These two managers keep their list through setPlaylist and getPlaylist instead of a
        // current playlist.
        Radio184984_PlaylistManager.setPlaylist(emptyList());
        start(Radio184984_PlaylistManager.class, expand("84", "Radio184984_playlist.json"));
        // The suffix includes "84." so a broadcast from another manager cannot satisfy the wait.
        await("84.PlaylistManager.broadcast.PLAYLIST_SAVED");
        assertEquals(4, Radio184984_PlaylistManager.getPlaylist().size());

        Radio184985_PlaylistManager.setPlaylist(null);
        // The Radio184985 manager loads the file the Radio184984 manager just saved.
        start(Radio184985_PlaylistManager.class, intent("85", "LOAD").putExtra(EXTRA + "FILENAME", "Radio184984_playlist.json"));
        await("85.PlaylistManager.broadcast.PLAYLIST_LOADED");
        Playlist loaded = Radio184985_PlaylistManager.getPlaylist();
        assertNotNull(loaded);
        // The loaded list holds the saved item 2 at index 2.
        assertEquals(2, loaded.indexOf(Radio184984_PlaylistManager.getPlaylist().getItem(2)));

        Radio184985_PlaylistManager.setPlaylist(emptyList());
        // Clearing ensures the wait below sees only this expand's broadcasts.
        received.clear();
        start(Radio184985_PlaylistManager.class, expand("85", "Radio184985_playlist.json"));
        await("85.PlaylistManager.broadcast.PLAYLIST_SAVED");
        // readStatus returns the very SAVED constant, not merely an equal value.
        assertSame(PlaylistStatus.SAVED, Radio184985_PlaylistManager.readStatus(app));
    }
}
