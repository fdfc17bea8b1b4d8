package com.mivorio.dev628627.app651385;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the radio screens: sets up the layout and toolbar, the Up navigation to the first
 * reachable parent, the Preferences menu item and the analytics/ad lifecycle calls.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    static final int MENU_PREFERENCES = 1000;

    private Toolbar toolbar;

    /**
     * Finds the Up destination of a screen. It holds no state, so one instance can be shared by
     * every instance of an activity.
     */
    public static class ParentChecker {

        /**
         * True if some class of activity.getParentClassNamesArray() is an activity of this app.
         * The platform tag names the UI variant; every variant navigates alike.
         */
        public boolean isReachable(MivorioActivity activity, String platform) {
            return getReachableParent(activity) != null;
        }

        String getReachableParent(MivorioActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared here: try the next one.
                }
            }
            return null;
        }
    }

    private static final ParentChecker parentChecker = new ParentChecker();

    /** Sets the screen's layout; it may hold a Toolbar with the id toolbar. */
    protected abstract void setContentView();

    /** Class names of the screens Up may lead to, in order of preference. */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** No screen of this app is a detail screen; the base has no detail variant. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** False leaves the window colours to the theme. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Called once after onCreate with the toolbar's background colour; -1 for either colour means
     * "use the theme".
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Analytics.onActivityCreated(this);
    }

    /**
     * Runs after the subclass's onCreate, so the views the swatch callback paints exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        if (background instanceof ColorDrawable) {
            onToolbarSwatchReady(((ColorDrawable) background).getColor(), -1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.onActivityStarted(this, getActivityTypeForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onActivityStopped(this);
        Analytics.onActivityStopped(this);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Adds the items every screen has (Preferences) to menu.
     *
     * @return show: true if the options menu will be displayed
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        menu.add(Menu.NONE, MENU_PREFERENCES, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_PREFERENCES:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case android.R.id.home:
                String parent = parentChecker.getReachableParent(this);
                if (parent != null) {
                    startActivity(new Intent().setClassName(this, parent)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
