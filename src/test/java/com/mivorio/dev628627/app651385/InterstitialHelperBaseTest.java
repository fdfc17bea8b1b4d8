/*
 * Tests when InterstitialHelperBase runs a pending action, using an anonymous subclass whose
 * availability and readiness are always true. Its shouldShow logs "shown" and returns a chosen
 * result, and its getState returns the ActionTiming under test. run() clears the shared log and
 * calls show with a null activity and an action that logs "action". It then optionally fires the
 * dismissed and completed handlers and returns the log as text, so each assertion spells out the
 * order of events.
 */
package com.mivorio.dev628627.app651385;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** When show() runs the pending action, by the helper's ActionTiming. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

    private final List<String> log = new ArrayList<>();

    /**
     * timing is handed back from getState and shows decides what shouldShow answers; both are
     * captured per call, so each assertion gets a fresh helper.
     */
    private InterstitialHelperBase helper(final int timing, final boolean shows) {
        return new InterstitialHelperBase() {
            @Override
            protected boolean isAvailable() {
                return true;
            }

            @Override
            protected boolean shouldShow(Activity parentActivity) {
                log.add("shown");
                return shows;
            }

            @Override
            protected boolean isReady(Activity parentActivity) {
                return true;
            }

            @Override
            protected int getState() {
                return timing;
            }
        };
    }

    private final Runnable action = new Runnable() {
        @Override
        public void run() {
            log.add("action");
        }
    };

    /**
     * Dismiss is fired before complete, so a helper reacting to either must still run the action
     * just once when both fire.
     */
    private String run(InterstitialHelperBase helper, boolean complete, boolean dismiss) {
        log.clear();
        helper.show(null, action);
        if (dismiss) {
            helper.handleStateDismissed();
        }
        if (complete) {
            helper.handleStateComplete();
        }
        return log.toString();
    }

    @Test
    public void pendingActionRunsOnceAtItsTiming() {
        // BEFORE_SHOW runs the action before shouldShow is even asked; the later handler calls add
        // nothing.
        assertEquals("[action, shown]", run(helper(ActionTiming.BEFORE_SHOW, true), true, true));
        assertEquals("[shown, action]", run(helper(ActionTiming.AFTER_SHOW, true), true, false));
        // ON_COMPLETE ignores a dismissal, so with no completion the action never runs.
        assertEquals("[shown]", run(helper(ActionTiming.ON_COMPLETE, true), false, true));
        assertEquals("[shown, action]", run(helper(ActionTiming.ON_COMPLETE, true), true, false));
        // Both handlers fire, yet the action appears only once.
        assertEquals("[shown, action]", run(helper(ActionTiming.ON_COMPLETE_OR_DISMISS, true), true, true));
        // A dismissal alone is enough for ON_COMPLETE_OR_DISMISS.
        assertEquals("[shown, action]", run(helper(ActionTiming.ON_COMPLETE_OR_DISMISS, true), false, true));
        // An ad that does not show runs the action at once.
        assertEquals("[shown, action]", run(helper(ActionTiming.ON_COMPLETE, false), true, true));
    }
}
