/*
 * Tests Playlist as built from the Radio184974 arrays: index movement under repeat and shuffle
 * modes, identity versus equality, and item lookup. It also covers an AudioItem parcel round trip,
 * which array pairs need expanding, and PLS and M3U parsing with relative URLs. Further cases are
 * loading a broken or cancelled file and the PlaylistAdapter's rows in a measured RecyclerView.
 * build() gives every test the same four-track, unexpanded list for a chosen folder.
 */
package com.mivorio.dev628627.app651385;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The folder is the list's identity; PlaylistManagerTest reuses it for the empty list it
     * registers.
     */
    static final String FOLDER = "Radio184974/radio_playlist_651385_628627_184974";
    private final Context context = RuntimeEnvironment.getApplication();

    /** The 974 screen's list as the screen builds it (4 tracks, not expanded). */
    private Playlist build(String folder) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.folder = folder;
        return builder.withTracks(context, R.array.Radio184974_track_files, R.array.Radio184974_track_titles,
                R.array.Radio184974_track_descriptions, R.array.Radio184974_track_types).build();
    }

    @Test
    public void sequentialAdvanceAndPreviousFollowTheRepeatMode() {
        Playlist list = build(FOLDER);
        assertEquals(0, list.getCurrentIndex());
        // With repeat off, previous at index 0 stays at 0, and advance at the last index 3 returns
        // false and stays.
        list.previous();
        assertEquals("no wrap with repeat off", 0, list.getCurrentIndex());
        list.setCurrentIndex(3);
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: advancing from 3 gives 0, and previous from 0 gives 3.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(3, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        // ONE_TRACK repeats only a completed track: COMPLETED keeps index 1, while MANUAL moves on
        // to 2.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals("a finished track repeats", 1, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("next still moves on", 2, list.getCurrentIndex());
        assertTrue(list.isCurrentIndex(2));
        // Valid indexes are 0 to 3, so 7 leaves the index at 2.
        list.setCurrentIndex(7);
        assertEquals("an invalid index is ignored", 2, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOncePerRoundAndPreviousRetracesIt() {
        Playlist list = build(FOLDER);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Starting at 2, three shuffled advances must reach the other three tracks, so the four
        // played indexes form the whole set.
        list.setCurrentIndex(2);
        List<Integer> played = new ArrayList<>();
        played.add(2);
        for (int i = 0; i < 3; i++) {
            assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
            played.add(list.getCurrentIndex());
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(0, 1, 2, 3)), new HashSet<>(played));
        // With repeat off, a fourth advance after all four tracks ends the round and fails.
        assertFalse("end of the round with repeat off", list.advance(Playlist.AdvanceReason.COMPLETED));
        list.previous();
        // previous goes back to the track played before the last one, following the shuffle order
        // rather than the index order.
        assertEquals(played.get(2), Integer.valueOf(list.getCurrentIndex()));

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From the round's last track with ALL_TRACKS, four advances must form a new round of four
        // distinct tracks that does not begin with that track.
        list.setCurrentIndex(played.get(3));
        Set<Integer> round = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            list.advance(Playlist.AdvanceReason.COMPLETED);
            assertTrue("the last track does not start the new round", i > 0 || list.getCurrentIndex() != played.get(3));
            round.add(list.getCurrentIndex());
        }
        assertEquals("a new round plays every track again", 4, round.size());
    }

    @Test
    public void sameListIsNotTheSameObjectAndItemsAreFoundInAnotherBuild() {
        Playlist a = build(FOLDER);
        Playlist b = build(FOLDER);
        // Two builds with the same folder are the same list but not equal objects; a different
        // folder or null is never the same.
        assertTrue(a.isSameAs(b));
        assertFalse(a.isEqualTo(b));
        assertTrue(a.isEqualTo(a));
        assertFalse(a.isSameAs(null));
        assertFalse(a.isSameAs(build("Radio184976/radio_playlist_651385_628627_184976")));

        // indexOf matches an item from another build, or a URL string: the live stream URL is at
        // index 1. An empty item or unknown URL gives -1, and getItem past the end gives null.
        assertEquals(2, b.indexOf(a.getItem(2)));
        assertEquals(1, b.indexOf("http://localhost:8765/stream"));
        assertEquals(-1, b.indexOf(AudioItem.empty()));
        assertEquals(-1, b.indexOf("http://localhost:8765/other"));
        assertNull(b.getItem(4));
        assertTrue(a.getItem(0).isAsset());
        assertTrue(a.getItem(1).stream.isLive());
        assertFalse(AudioItem.isSame(null, a.getItem(0)));

        Parcel parcel = Parcel.obtain();
        a.getItem(1).writeToParcel(parcel, 0);
        // Rewinding to position 0 lets the item be read back from what was just written.
        parcel.setDataPosition(0);
        assertTrue(a.getItem(1).isSameTrack(AudioItem.CREATOR.createFromParcel(parcel)));
        parcel.recycle();
    }

    @Test
    public void onlyArraysWithAPlaylistEntryNeedExpanding() {
        // The Radio184974 arrays include a playlist entry; the home arrays and resource id 0 do
        // not.
        assertTrue(Playlist.isExpandable(context, R.array.Radio184974_track_types, R.array.Radio184974_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.home_titles, R.array.home_classes));
        assertFalse(Playlist.isExpandable(context, 0, 0));
    }

    @Test
    public void plsAndM3uEntriesResolveAgainstThePlaylistUrl() throws Exception {
        // A relative PLS File1 resolves against the playlist's directory, giving .../a/one.ogg
        // with Title1 paired. Absolute File2 is kept as is with a null title, and NumberOfEntries
        // adds no entry.
        List<String[]> pls = Playlist.PlaylistBuilder.parse("http://localhost:1/a/list.pls",
                "[playlist]\nFile1=one.ogg\nTitle1=One\nFile2=http://localhost:2/two\nNumberOfEntries=2\n");
        assertArrayEquals(new String[]{"http://localhost:1/a/one.ogg", "One"}, pls.get(0));
        assertArrayEquals(new String[]{"http://localhost:2/two", null}, pls.get(1));
        // With CRLF lines, the #EXTINF title after the comma applies to the next URL. The path
        // /stream resolves against the host root, and blank and other # lines are skipped.
        List<String[]> m3u = Playlist.PlaylistBuilder.parse("http://localhost:1/list.m3u",
                "#EXTM3U\r\n#EXTINF:-1,Live\r\n/stream\r\n\r\n#comment\r\nhttp://localhost:3/x\r\n");
        assertArrayEquals(new String[]{"http://localhost:1/stream", "Live"}, m3u.get(0));
        assertArrayEquals(new String[]{"http://localhost:3/x", null}, m3u.get(1));
    }

    @Test
    public void aBrokenOrCancelledFileLoadsNothingAndSaysWhy() throws Exception {
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{\"tracks\": [".getBytes("UTF-8"));
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "broken.json");
        assertTrue(file.isFailed());
        assertNull(file.getPlaylist(context));

        new Playlist.PlaylistFile(build(FOLDER)).save(context, "good.json");
        file = new Playlist.PlaylistFile();
        // Marking the file cancelled before loading makes even a good file yield no playlist.
        file.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        file.load(context, "good.json");
        assertTrue(file.isCancelled());
        assertNull(file.getPlaylist(context));
    }

    @Test
    public void rowsShowTheTracksMarkTheCurrentOneAndReportTapsAndLongPresses() {
        // HomeActivity supplies a real activity context and window for the views.
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Playlist list = build(FOLDER);
        list.setCurrentIndex(1);
        list.playbackState = AudioService.PlaybackState.Playing;
        final List<String> calls = new ArrayList<>();
        // Taps and long presses are recorded with their positions; rows use the two-line layout
        // with text1 and text2.
        PlaylistAdapter adapter = new PlaylistAdapter(activity, position -> calls.add("click " + position),
                (ContextMenu menu, int position) -> calls.add("menu " + position), null,
                android.R.layout.simple_list_item_2);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        adapter.setPlaylist(list);
        // The explicit 480x800 measure and layout give the rows their layout pass; all four rows
        // fit, so four children exist.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(4, recycler.getChildCount());
        View row = recycler.getChildAt(1);
        // Row 1 shows the track title in text1 and its description in text2.
        assertEquals("Live", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("The station's live stream", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        // Only the current index, 1, is marked activated.
        assertTrue(row.isActivated());
        assertFalse(recycler.getChildAt(0).isActivated());
        recycler.getChildAt(3).performClick();
        recycler.getChildAt(2).performLongClick();
        // The tap reports position 3 and the long press opens the menu for position 2, in that
        // order.
        assertEquals(java.util.Arrays.asList("click 3", "menu 2"), calls);
        // A negative position gives no item.
        assertNull(adapter.getItem(-1));
    }
}
