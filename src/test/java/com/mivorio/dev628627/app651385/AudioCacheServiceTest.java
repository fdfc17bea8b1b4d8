package com.mivorio.dev628627.app651385;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev628627.app651385.";

    private StationServer server;
    private AndroidHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Set before the host creates the service, so the service sees mounted external storage
        // from its first call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 is passed instead of the fixed default port, and url() builds addresses from the
        // port the server reports.
        server = new StationServer(0, new File("stubs/station/station.ogg"), "Song", 32, 64).start();
        host = new AndroidHost();
        // Takes the controller AndroidHost keeps for this class, so the start intents the host
        // delivers reach this same instance.
        cache = (AudioCacheService) host.service(AudioCacheService.class.getName()).get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String url(String path) {
        return "http://localhost:" + server.getPort() + path;
    }

    private void start(String action, String extra, String value) {
        // setClass gives the intent a component, and AndroidHost.step drops started intents
        // without one. The intent is only recorded here and is handed over during the next await.
        host.app.startService(new Intent(P + "AudioCache.action." + action).setClass(host.app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
    }

    private void await(BooleanSupplier done) throws Exception {
        host.runUntil("the cache's answer", done);
    }

    /** The last broadcast with the action (and, if given, FROM_URI or FILE equal to key), or null. */
    private Intent sent(String action, String key) {
        Intent found = null;
        // Walks the whole broadcast history and keeps the last match, so a repeated request finds
        // its newest answer. With a null key only the action is compared.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().equals(P + action) && (key == null || key.equals(intent.getStringExtra(P + "extra.FROM_URI"))
                    || key.equals(intent.getStringExtra(P + "extra.FILE")))) {
                found = intent;
            }
        }
        return found;
    }

    private boolean statusSent(String uri, CacheItem.CacheState state) {
        // True if any matching status broadcast was ever sent, whatever came after it, so this
        // checks that a state was passed through rather than what the current state is.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().equals(P + "AudioCache.broadcast.STATUS_CHANGE")
                    && uri.equals(intent.getStringExtra(P + "extra.FILE")) && state.name().equals(intent.getStringExtra(P + "extra.STATUS"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadIsCachedReportedAgainAsCachedAndDeleted() throws Exception {
        String uri = url("/podcast.ogg");
        // A file left at the name the cache would pick must not pass for the download.
        File leftover = new File(cache.getCacheDirectory(), cache.createFileName(uri));
        leftover.getParentFile().mkdirs();
        Files.write(leftover.toPath(), new byte[]{1});
        start("DOWNLOAD", "FROM_URI", uri);
        // Only the final broadcast is awaited; the earlier stages are then looked up in the
        // recorded history.
        await(() -> sent("AudioCache.broadcast.DOWNLOADED", uri) != null);
        assertTrue(statusSent(uri, CacheItem.CacheState.QUEUED));
        assertNotNull(sent("AudioCache.broadcast.DOWNLOADING", uri));
        File file = new File(sent("AudioCache.broadcast.DOWNLOADED", uri).getStringExtra(P + "extra.TO_PATH"));
        // A length equal to the stub's shows the whole body was written, not the single leftover
        // byte.
        assertEquals(new File("stubs/station/station.ogg").length(), file.length());
        assertEquals(file.getPath(), cache.getFilePath(uri));
        assertTrue(file.getName().endsWith(".ogg") && !file.equals(leftover));
        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));

        start("DOWNLOAD", "FROM_URI", uri);
        await(() -> sent("AudioCache.broadcast.ALREADY_IN_CACHE", uri) != null);
        assertEquals(file.getPath(), sent("AudioCache.broadcast.ALREADY_IN_CACHE", uri).getStringExtra(P + "extra.TO_PATH"));

        start("DELETE", "FROM_URI", uri);
        await(() -> sent("AudioCache.broadcast.DELETED", uri) != null);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
        // After a delete the item is still known: its status falls back to READY, where an unknown
        // URI reports NONE.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
    }

    @Test
    public void htmlAnswerIsAnErrorAndLeavesNoFile() throws Exception {
        String uri = url("/7.html");
        start("DOWNLOAD", "FROM_URI", uri);
        // Waits on the status, not on a broadcast. The ERROR broadcast is then looked up with the
        // message text as key, compared against FROM_URI or FILE.
        await(() -> cache.getStatus(uri) == CacheItem.CacheState.ERROR);
        assertNotNull(sent("AudioCache.broadcast.ERROR", "Unacceptable content-type."));
        // getFilePath still yields a path for the failed URI, and nothing may exist at it.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(cache.isDownloaded(uri));
        assertNull(sent("AudioCache.broadcast.DOWNLOADED", uri));

        String notHttp = "file:///podcast.ogg";
        start("DOWNLOAD", "FROM_URI", notHttp);
        await(() -> cache.getStatus(notHttp) == CacheItem.CacheState.ERROR);
    }

    @Test
    public void cancelStopsARunningDownloadAndRemovesItsFile() throws Exception {
        String uri = url("/stream");
        String queued = url("/podcast.ogg");
        start("DOWNLOAD", "FROM_URI", uri);
        // The test needs /stream still running when the cancel comes, so it waits for DOWNLOADING
        // and then for the partial file before cancelling.
        await(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
        start("DOWNLOAD", "FROM_URI", queued);
        File partial = new File(cache.getFilePath(uri));
        await(partial::exists);
        cache.cancelDownload(uri);
        await(() -> !partial.exists());
        // The cancel stops only the running download: the one queued behind it still arrives.
        await(() -> sent("AudioCache.broadcast.DOWNLOADED", queued) != null);
        assertTrue(cache.isDownloaded(queued));
        // Runs 300 ms longer so any status the cancelled download still broadcasts is recorded
        // before the checks, which lets a late ERROR fail the test.
        host.run(Duration.ofMillis(300));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
        assertTrue(statusSent(uri, CacheItem.CacheState.CANCELLED));
        assertFalse(statusSent(uri, CacheItem.CacheState.ERROR));
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void savedCacheLoadsInANewServiceAndAMissingFileLoadsEmpty() throws Exception {
        cache.setFileName("http://a/1.mp3", "audio_1.mp3");
        cache.setDownloaded("http://a/1.mp3", true);
        cache.setStatus("http://a/1.mp3", CacheItem.CacheState.DOWNLOADED);
        cache.setStatus("http://a/2.mp3", CacheItem.CacheState.QUEUED);
        cache.setProgress("http://a/2.mp3", 5000);
        start("SAVE_CACHE", "FILENAME", "Radio184974_cache.dat");
        await(() -> sent("AudioCache.broadcast.SAVED", null) != null);

        // Built outside the host, so no start intents reach it; it only reads the saved file
        // through switchCache.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.switchCache("Radio184974_cache.dat");
        await(() -> fresh.contains("http://a/1.mp3"));
        assertEquals("audio_1.mp3", fresh.getFileName("http://a/1.mp3"));
        assertTrue(fresh.isDownloaded("http://a/1.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getStatus("http://a/1.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, fresh.getStatus("http://a/2.mp3"));
        assertFalse(fresh.isDownloaded("http://a/2.mp3"));
        assertEquals(5000, fresh.getItem("http://a/2.mp3").progress);
        assertEquals(fresh.getCacheDirectory() + "/audio_1.mp3", fresh.getFilePath("http://a/1.mp3"));

        // Loading a file name that was never saved leaves the first service with none of the
        // seeded items.
        start("LOAD_CACHE", "FILENAME", "Radio184999_cache.dat");
        // The FILENAME check keeps an earlier LOADED broadcast, such as one for the saved name,
        // from ending the wait.
        await(() -> sent("AudioCache.broadcast.LOADED", null) != null
                && "Radio184999_cache.dat".equals(sent("AudioCache.broadcast.LOADED", null).getStringExtra(P + "extra.FILENAME")));
        assertFalse(cache.contains("http://a/1.mp3"));
        assertEquals(CacheItem.CacheState.NONE, cache.getStatus("http://a/2.mp3"));
    }

    @Test
    public void aDeleteEndingAfterTheServiceStopsStillRemovesTheFile() throws Exception {
        File file = new File(cache.getCacheDirectory(), "audio_1.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        cache.setFileName("http://a/1.mp3", "audio_1.mp3");
        cache.setDownloaded("http://a/1.mp3", true);
        assertTrue(cache.deleteCachedFile("http://a/1.mp3"));
        // onDestroy follows the delete request at once, before the host has run the app. The
        // DELETED broadcast and the file's removal are therefore awaited afterwards.
        cache.onDestroy();
        await(() -> sent("AudioCache.broadcast.DELETED", "http://a/1.mp3") != null);
        assertFalse(file.exists());
    }

    @Test
    public void downloaderWithoutSourceReportsInvalidParameters() {
        Intent intent = new Intent().putExtra(P + "extra.TO_PATH", "/tmp/x.ogg");
        // onHandleIntent is called directly on the test thread, so its ERROR broadcast is already
        // recorded and no await is needed.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        Intent error = sent("FileDownloader.broadcast.ERROR", null);
        assertEquals(host.app.getString(R.string.error_invalid_parameters), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
