package com.mivorio.dev628627.app651385;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackTagsTest {
    private static final String ASSET = "Radio184974/radio_playlist_651385_628627_184974/station.ogg";

    /**
     * The host's part: reads the file's Vorbis comments and registers them as Android's Ogg extractor reports them.
     */
    private static void registerTags(DataSource source, InputStream file) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = file.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        file.close();
        byte[] ogg = bytes.toByteArray();
        ByteBuffer header = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        header.position(new String(ogg, StandardCharsets.ISO_8859_1).indexOf("\3vorbis") + 7);
        int vendorLength = header.getInt();
        header.position(header.position() + vendorLength);
        for (int count = header.getInt(); count > 0; count--) {
            byte[] comment = new byte[header.getInt()];
            header.get(comment);
            String[] tag = new String(comment, StandardCharsets.UTF_8).split("=", 2);
            int key = tag[0].equals("TITLE") ? MediaMetadataRetriever.METADATA_KEY_TITLE
                    : tag[0].equals("ARTIST") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                    : tag[0].equals("ALBUM") ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                    : MediaMetadataRetriever.METADATA_KEY_DATE;
            ShadowMediaMetadataRetriever.addMetadata(source, key, tag[1]);
        }
    }

    private static void assertStationTags(Object result) {
        TrackInfo info = (TrackInfo) result;
        assertEquals("Station Jingle", info.title);
        assertEquals("The Test Band", info.artist);
        assertEquals("Station Sounds", info.album);
        assertEquals("2026", info.year);
    }

    @Test
    public void readsTheTagsOfAnAsset() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        AssetFileDescriptor asset = assets.openFd(ASSET);
        registerTags(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                assets.open(ASSET));
        RecordingListener<TrackInfo> listener = new RecordingListener<>();
        assertStationTags(listener.await(new AssetTrackInfoTask(listener).execute(asset)));
        assertFalse("descriptor left open", asset.getFileDescriptor().valid());
    }

    @Test
    public void readsTheTagsOfAFileByPathAndReportsAnUnreadableOne() throws Exception {
        File file = new File("stubs/station/station.ogg").getAbsoluteFile();
        registerTags(DataSource.toDataSource(file.getPath()), new FileInputStream(file));
        RecordingListener<TrackInfo> listener = new RecordingListener<>();
        assertStationTags(listener.await(new RemoteInfoTask(listener).execute("file://" + file.getPath())));

        String broken = new File("broken.ogg").getAbsolutePath();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        RecordingListener<TrackInfo> failed = new RecordingListener<>();
        assertEquals(broken + " " + TrackInfoListener.ERROR_FORMAT,
                failed.await(new RemoteInfoTask(failed).execute(broken)));
    }
}
