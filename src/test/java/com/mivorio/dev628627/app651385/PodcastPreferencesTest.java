/*
 * Checks that choosing the preferences entry on the home screen starts PodcastPreferences, and
 * that a default play mode picked there is shown as the preference's summary, stored, and read
 * again by a new instance of the screen. clickHomeEntry finds the row for a class name through the
 * home_classes array. playMode takes the ListPreference from the fragment hosted in
 * podcast_pref_content, so it can only be called after the activity's setup has attached that
 * fragment.
 */
package com.mivorio.dev628627.app651385;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.ListView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    static void clickHomeEntry(HomeActivity home, String className) {
        // The row position is the class name's index in R.array.home_classes, so the list rows
        // must be in that array's order; a name that is not in the array gives -1.
        int position = Arrays.asList(home.getResources().getStringArray(R.array.home_classes)).indexOf(className);
        ListView list = home.findViewById(android.R.id.list);
        // No row view is passed, and the position doubles as the item id.
        list.performItemClick(null, position, position);
    }

    private static ListPreference playMode(PodcastPreferences prefs) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                prefs.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        // The key must match the one the preferences fragment declares, or findPreference returns
        // null and the test fails on the summary calls.
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void chosenPlayModeIsKeptAndShown() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        clickHomeEntry(home, "PodcastPreferences");
        // Robolectric records the intent instead of launching it, so the test builds the screen
        // itself from that same intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());

        ActivityController<PodcastPreferences> screen = Robolectric.buildActivity(PodcastPreferences.class, intent).setup();
        assertEquals("Preferences", screen.get().getSupportActionBar().getTitle().toString());
        ListPreference pref = playMode(screen.get());
        assertEquals("Stream", pref.getSummary().toString());
        // The default is read through the home activity's context, so the stored value is visible
        // outside the preferences screen.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(home));

        // As the list dialog does when an entry is tapped.
        if (pref.callChangeListener("DOWNLOAD")) {
            // The value is set only when the change listener accepts it; setValue then stores it
            // and changes the summary that the next assertion checks.
            pref.setValue("DOWNLOAD");
        }
        assertEquals("Download first", pref.getSummary().toString());

        // The Up button must finish the screen, and the lifecycle is then run to destroy so that
        // the second instance cannot reuse the first one's state.
        shadowOf(screen.get()).clickMenuItem(android.R.id.home);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();

        screen = Robolectric.buildActivity(PodcastPreferences.class, intent).setup();
        assertEquals("Download first", playMode(screen.get()).getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(home));
    }
}
