/*
 * Reads track tags from a packaged asset and from a file path, and checks the error reported for a
 * file whose tags cannot be read. Each case first registers tag data under the same data source
 * the task will open. It then runs the task with a RecordingListener and checks the value that
 * await returns.
 */
package com.mivorio.dev628627.app651385;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class TrackTagsTest {
    private static final String ASSET = "Radio184974/radio_playlist_651385_628627_184974/station.ogg";

    /**
     * The result is cast, so a result other than TrackInfo, such as an error string, fails with
     * ClassCastException.
     */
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
        // The offset and length mark the asset's slice of the package file. The DataSource is
        // built from the same slice, so it matches the one the task hands to the retriever.
        AssetFileDescriptor asset = assets.openFd(ASSET);
        AndroidHost.registerTags(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                assets.open(ASSET));
        RecordingListener<TrackInfo> listener = new RecordingListener<>();
        assertStationTags(listener.await(new AssetTrackInfoTask(listener).execute(asset)));
        // The task must close the asset's descriptor once it has read the tags.
        assertFalse("descriptor left open", asset.getFileDescriptor().valid());
    }

    @Test
    public void readsTheTagsOfAFileByPathAndReportsAnUnreadableOne() throws Exception {
        File file = new File("stubs/station/station.ogg").getAbsoluteFile();
        AndroidHost.registerTags(DataSource.toDataSource(file.getPath()), new FileInputStream(file));
        RecordingListener<TrackInfo> listener = new RecordingListener<>();
        assertStationTags(listener.await(new RemoteInfoTask(listener).execute("file://" + file.getPath())));

        String broken = new File("broken.ogg").getAbsolutePath();
        // Opening this data source now throws, which drives the task's error path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        RecordingListener<TrackInfo> failed = new RecordingListener<>();
        assertEquals(broken + " " + TrackInfoListener.ERROR_FORMAT,
                failed.await(new RemoteInfoTask(failed).execute(broken)));
    }
}
