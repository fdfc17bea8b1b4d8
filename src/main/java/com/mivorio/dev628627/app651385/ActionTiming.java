package com.mivorio.dev628627.app651385;

/**
 * When InterstitialHelperBase runs its pending action: before the ad is asked to show, right
 * after, when the ad completes, or when it completes or is dismissed.
 */
public final class ActionTiming {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_COMPLETE = 2;
    public static final int ON_COMPLETE_OR_DISMISS = 3;
}
