/*
 * Calls SetRingtoneService.onHandleIntent directly for an asset track, a downloadable file and a
 * live stream, then checks the last broadcast it sent, the file it wrote into public storage, and
 * the default sound it set. MediaStoreHost is registered under the MediaStore authority, and each
 * inserted row gets a file chosen from its own values. setUp also adds a zip holding one asset
 * track to the application's assets. Each test sends its intent extras under the service's
 * class-name prefix P.
 */
package com.mivorio.dev628627.app651385;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The prefix for the service's extras and broadcast actions.
     */
    private static final String P = "com.mivorio.dev628627.app651385.SetRingtoneService.";

    /**
     * The device's media store, as far as the service uses it: a row per insert, its type, and its file in the shared
     * folder the row names (Robolectric's file descriptors need more JVM access than the build grants, so the
     * row's streams go through the resolver's stream hooks).
     */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Row ids are the row count plus one at insert time, so the first insert in a test gets id
         * 1, which the notification test checks.
         */
        private final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            // The file lives under public storage at the row's RELATIVE_PATH and is named after
            // its DISPLAY_NAME, so the service must set both values when it inserts.
            File file = new File(Environment.getExternalStoragePublicDirectory(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                    values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
            // The folder is created only when the service first opens the row for writing.
            resolver.registerOutputStreamSupplier(row, () -> {
                file.getParentFile().mkdirs();
                return uncheck(() -> new FileOutputStream(file));
            });
            resolver.registerInputStreamSupplier(row, () -> uncheck(() -> new FileInputStream(file)));
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // The row's stored MIME type, or null for a URI that was never inserted or has been
            // deleted.
            return rows.containsKey(uri) ? rows.get(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Returns 1 when a row was removed and 0 otherwise.
            return rows.remove(uri) != null ? 1 : 0;
        }

        @Override
        public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    interface Opener<T> { T open() throws IOException; }

    /**
     * The stream suppliers cannot throw checked exceptions, so an IOException is rethrown as
     * UncheckedIOException.
     */
    static <T> T uncheck(Opener<T> opener) {
        try {
            return opener.open();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The provider has to be registered before any service call, or the inserts would not
        // reach MediaStoreHost.
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        // The APK's assets: a playlist folder holding one track.
        File apk = File.createTempFile("assets", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry path is the assets prefix, then the AUDIO_FOLDER extra
            // "Radio184977/tracks", then the asset item's name "jingle.ogg".
            zip.putNextEntry(new ZipEntry("assets/Radio184977/tracks/jingle.ogg"));
            zip.write(Files.readAllBytes(new File("stubs/station/station.ogg").toPath()));
        }
        // addAssetPath is called by reflection to add the zip to the application's AssetManager,
        // so the service can open the track as an asset.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(RuntimeEnvironment.getApplication().getAssets(), apk.getPath());
    }

    private Intent run(AudioItem item, int type) {
        Intent intent = new Intent().putExtra(P + "AUDIO_ITEM", item).putExtra(P + "AUDIO_FOLDER", "Radio184977/tracks")
                .putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread, so all of its work is done by the time it
        // returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is returned, which is the outcome the service reported.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void assetTrackBecomesTheNotificationSound() throws Exception {
        Intent result = run(new AudioItem("jingle.ogg", "Jingle", "", AudioItem.StreamType.ASSET), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(P + "RINGTONE_SET", result.getAction());
        File sound = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "jingle.ogg");
        assertTrue(sound.exists());
        // The copy has the same length as the source file, so the whole asset was written.
        assertEquals(new File("stubs/station/station.ogg").length(), sound.length());
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_NOTIFICATION);
        // The default notification sound points at the first row the provider inserted.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/1", String.valueOf(set));
        ContentValues row = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
    }

    @Test
    public void downloadableFileIsFetchedAndBecomesTheAlarm() throws Exception {
        StationServer server = new StationServer(0, new File("stubs/station/station.ogg"), "Song", 32, 64).start();
        try {
            // The station answers this path with the file's bytes, as the length check below
            // shows.
            String url = "http://localhost:" + server.getPort() + "/podcast.ogg";
            Intent result = run(new AudioItem(url, "Podcast", "", AudioItem.StreamType.FILE), RingtoneManager.TYPE_ALARM);
            assertEquals(P + "RINGTONE_SET", result.getAction());
        } finally {
            server.stop();
        }
        File sound = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "podcast.ogg");
        assertEquals(new File("stubs/station/station.ogg").length(), sound.length());
        // The application's cache folder is empty afterwards, so nothing from the download is left
        // there.
        assertEquals(0, RuntimeEnvironment.getApplication().getCacheDir().list().length);
    }

    @Test
    public void liveStreamIsRefused() {
        Intent result = run(new AudioItem("http://localhost:1/stream", "Live", "", AudioItem.StreamType.STREAM), RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "ERROR", result.getAction());
        // A live stream produces the ERROR broadcast, and no ringtone is set.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
    }
}
