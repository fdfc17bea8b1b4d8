/*
 * Shows the podcast preferences from R.xml.podcast_prefs and keeps each list preference's summary
 * equal to its chosen entry. The change listener is registered in onResume and removed in onPause,
 * so summaries only update while the screen is visible, and onResume refreshes the play-mode
 * summary to cover changes made while paused.
 */
package com.mivorio.dev628627.app651385;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference defaultPlayModePref;

    @Override
    public void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_prefs);
        Analytics.onFragmentCreated(this);
        // The key must match the one PodcastPreferences.getDefaultPlayMode reads.
        defaultPlayModePref = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    public void onResume() {
        super.onResume();
        // getEntry is null when the stored value matches no entry, and toString then throws a
        // NullPointerException.
        defaultPlayModePref.setSummary(defaultPlayModePref.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Only ListPreference changes update a summary; other keys, or keys not on this screen, are
     * ignored.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        if ((preference instanceof ListPreference)) {
            ListPreference listPref = (ListPreference) preference;
            preference.setSummary(listPref.getEntry());
        }
    }
}
