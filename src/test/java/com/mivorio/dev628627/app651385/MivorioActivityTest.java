/*
 * Exercises MivorioActivity through Screen, a minimal subclass. open() sets Screen.parents and
 * then lets Robolectric create and resume it. Up must go to the first listed parent class that
 * exists, skipping missing names, with CLEAR_TOP set, and the screen must finish. With no
 * reachable parent the Up affordance is hidden and Up only finishes. The Preferences toolbar item
 * opens PodcastPreferences. The toolbar swatch callback must arrive after the subclass's onCreate
 * has finished.
 */
package com.mivorio.dev628627.app651385;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    /** A minimal screen on the base, as the radio screens use it. */
    public static class Screen extends MivorioActivity {
        /**
         * Static because Robolectric constructs the activity itself; open() must set it before
         * each setupActivity call.
         */
        static String[] parents;
        boolean created;
        int swatch;
        /**
         * Records whether onCreate had already finished when the swatch arrived, which is what the
         * last test checks.
         */
        boolean swatchAfterCreate;

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.podcast_preferences_layout);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // home_rate_app is the title the first test reads back as "Rate this app".
            setToolbarTitle(R.string.home_rate_app);
            created = true;
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
        }

        @Override
        protected void onToolbarSwatchReady(int swatchColor, int textColor) {
            swatch = swatchColor;
            swatchAfterCreate = created;
        }
    }

    private Screen open(String... parents) {
        Screen.parents = parents;
        return Robolectric.setupActivity(Screen.class);
    }

    @Test
    public void upGoesToFirstReachableParent() {
        // The first parent names no class, so Up must pass over it to HomeActivity.
        Screen screen = open("com.example.Missing", HomeActivity.class.getName());
        ActionBar bar = screen.getSupportActionBar();
        assertEquals("Rate this app", bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // android.R.id.home is the item the toolbar's Up button sends.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void upWithoutReachableParentOnlyFinishes() {
        Screen screen = open("com.example.Missing");
        // With no loadable parent, DISPLAY_HOME_AS_UP stays cleared.
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void preferencesItemOpensPreferences() {
        Screen screen = open(HomeActivity.class.getName());
        // Runs work posted to the main thread before the toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(MivorioActivity.MENU_PREFERENCES);
        assertNotNull(item);
        assertEquals("Preferences", item.getTitle().toString());

        // Selecting the item directly calls the same handler a tap would reach.
        screen.onOptionsItemSelected(item);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void swatchArrivesAfterSubclassOnCreate() {
        Screen screen = open(HomeActivity.class.getName());
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(screen.swatchAfterCreate);
        // The swatch handed to the callback is the color the toolbar background was painted with.
        assertEquals(((ColorDrawable) toolbar.getBackground()).getColor(), screen.swatch);
    }
}
