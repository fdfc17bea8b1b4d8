package com.mivorio.dev628627.app651385;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

/**
 * Stand-in: there is no analytics back end here. Every call is only written to the log, primary
 * events under the tag "Analytics", secondary events under "AnalyticsSecondary"; nothing is sent.
 */
public final class Analytics {
    private static final String TAG = "Analytics";
    private static final String TAG_SECONDARY = "AnalyticsSecondary";

    /** Primary event: plays, refreshes, opened store links. The label may be null. */
    public static void logEvent(String category, String action, String label) {
        Log.d(TAG, category + "/" + action + "/" + label);
    }

    /** Secondary event: track info, echoes, the store's name. The label may be null. */
    public static void trackEvent(String category, String action, String label) {
        Log.d(TAG_SECONDARY, category + "/" + action + "/" + label);
    }

    public static void commitEvent() {
        Log.d(TAG, "commit");
    }

    public static void trackAction(String action) {
        Log.d(TAG, "action " + action);
    }

    public static void dispatch() {
        Log.d(TAG, "dispatch");
    }

    public static void onActivityCreated(Activity activity) {
        Log.d(TAG, "created " + activity.getClass().getSimpleName());
    }

    public static void onActivityStarted(Activity activity, String screenName) {
        Log.d(TAG, "started " + screenName);
    }

    public static void onActivityStopped(Activity activity) {
        Log.d(TAG, "stopped " + activity.getClass().getSimpleName());
    }

    public static void onFragmentCreated(Fragment fragment) {
        Log.d(TAG, "created " + fragment.getClass().getSimpleName());
    }
}
