package com.mivorio.dev628627.app651385;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in: there is no ad network here, so no ad is ever shown. The calls only do their
 * bookkeeping: the banner container is hidden, the rest is logged.
 */
public final class AdManager {
    private static final String TAG = "AdManager";

    /** No banner to load: an empty container is hidden. */
    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Called when a screen comes back. */
    public static void resume() {
        Log.d(TAG, "resume");
    }

    /** An interstitial flow finished: its pending action ran or the ad closed. */
    public static void interstitialDone() {
        Log.d(TAG, "interstitial done");
    }

    public static void onActivityStopped(Activity activity) {
        Log.d(TAG, "stopped " + activity.getClass().getSimpleName());
    }
}
