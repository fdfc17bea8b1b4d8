/*
 * Checks that the app's launcher intent opens HomeActivity and that the home list mirrors the
 * paired home_titles and home_classes arrays. The activity is built from that same launch intent.
 * For each index, the list item must equal the title and the class named at that index must load.
 * Where that class is an Activity, clicking the row must start it.
 */
package com.mivorio.dev628627.app651385;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherListsEveryEntryAndStartsItsScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        String[] titles = home.getResources().getStringArray(R.array.home_titles);
        String[] classes = home.getResources().getStringArray(R.array.home_classes);
        // The two arrays are paired by index, so a length mismatch would misalign every title with
        // its class.
        assertEquals(titles.length, classes.length);
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < classes.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
            // Class names in home_classes are relative to the package; an entry naming no class
            // makes Class.forName throw and the test fail.
            Class<?> target = Class.forName(home.getPackageName() + "." + classes[i]);
            if (Activity.class.isAssignableFrom(target)) {
                // The view is null and position and id are both i. Entries whose class is not an
                // Activity are never clicked.
                list.performItemClick(null, i, i);
                // getNextStartedActivity removes the intent it returns, so each click is checked
                // against its own started activity only.
                assertEquals(target.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }
}
