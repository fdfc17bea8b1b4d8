/*
 * A settings screen that loads PodcastPreferencesFragment into R.id.podcast_pref_content and sets
 * up a toolbar with an up button that closes it. Start and stop are reported to Analytics, and
 * stop also to AdManager. Its static getDefaultPlayMode reads the DEFAULT_PLAY_MODE value that the
 * fragment's list preference writes to the default shared preferences.
 */
package com.mivorio.dev628627.app651385;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when the preference has never been set.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType result = PlayerType.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String strVal = prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            // valueOf throws IllegalArgumentException if the stored string does not exactly match
            // a PlayerType constant name.
            result = PlayerType.valueOf(strVal);
        }
        return result;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onActivityCreated(this);
        setContentView(R.layout.podcast_preferences_layout);
        FragmentManager fragMgr = getSupportFragmentManager();
        FragmentTransaction fragTrans = fragMgr.beginTransaction();
        Fragment prefsFrag = new PodcastPreferencesFragment();
        // replace rather than add, so recreating the activity does not stack a second fragment in
        // the container.
        fragTrans.replace(R.id.podcast_pref_content, prefsFrag);
        fragTrans.commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // Read back rather than relying on the toolbar, so the action bar is still set up when the
        // layout has no toolbar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up button just finishes this screen instead of navigating to a parent activity.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    protected void onStart() {
        super.onStart();
        Analytics.onActivityStarted(this, "Podcast Prefs");
    }

    protected void onStop() {
        super.onStop();
        AdManager.onActivityStopped(this);
        Analytics.onActivityStopped(this);
    }
}
