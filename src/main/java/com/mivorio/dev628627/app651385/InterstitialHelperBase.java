/*
 * Runs a caller's pending action at the point in an ad's lifecycle that the subclass's getState
 * names: before showing, after showing, on completion, or on completion or dismissal. Subclasses
 * call handleStateComplete or handleStateDismissed from their ad callbacks, and each path tells
 * AdManager the interstitial is done. A static receiver watches playback-state broadcasts and,
 * while awaitingItem is set, stores the audio item current at the next pause.
 */
package com.mivorio.dev628627.app651385;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for helper classes that manage the display of interstitial ads.
 */
public abstract class InterstitialHelperBase {

	/**
	 * Static fields are shared by every helper instance and the receiver.
	 */
	static boolean active;
	static boolean awaitingItem;
	static AudioItem pendingAudioItem;
	boolean enabled = true; 

	/**
	 * The null check keeps repeated calls from registering a second receiver;
	 * unregisterStateReceiver clears it so a later call can register again.
	 */
	static void registerStateReceiver(Context context) {
		if(stateReceiver == null){
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app651385.broadcast.STATE_CHANGED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, intentFilter);
		}
	}

	static void unregisterStateReceiver(Context context) {
		if (stateReceiver != null){
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			stateReceiver = null;
		}
	}

	private static AudioServiceReceiver stateReceiver;

	static Context appContext;
	
	protected abstract boolean isAvailable();
	
	/**
	 * Called when showing an ad is requested.
	 */
	protected abstract boolean shouldShow(Activity parentActivity);

	protected abstract boolean isReady(Activity parentActivity);
	
	/**
	 * Returns the {@link ActionTiming} value that decides when the pending action runs.
	 */
	protected abstract int getState();

	/**
	 * Clearing the action after running it stops a second lifecycle event from running it twice.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	protected void onShown(Activity parentActivity) {
		
	}

	/**
	 * A dismissal runs the action only under ON_COMPLETE_OR_DISMISS, while completion also runs it
	 * under ON_COMPLETE.
	 */
	protected final void handleStateDismissed() {
		if (getState() == ActionTiming.ON_COMPLETE_OR_DISMISS) {
			runPendingAction();
		}
		AdManager.interstitialDone();
	}

	protected final void handleStateComplete() {
		if (getState() == ActionTiming.ON_COMPLETE || getState() == ActionTiming.ON_COMPLETE_OR_DISMISS) {
			runPendingAction();
		}
		AdManager.interstitialDone();
	}

	private Runnable pendingAction;
	
	public final boolean show(Activity parentActivity, Runnable pendingAction) {

		this.pendingAction = pendingAction;
		
		// BEFORE_SHOW runs the action before shouldShow is asked; when the ad is then declined or
		// the timing is AFTER_SHOW, the action was already cleared and does not run again.
		if (getState() == ActionTiming.BEFORE_SHOW) {
			runPendingAction();
			AdManager.interstitialDone();
		}
		
		boolean result = shouldShow(parentActivity);
		// A declined ad runs the action at once whatever the timing, so the caller's action is
		// never left waiting on an ad that will not appear.
		if (!result || getState() == ActionTiming.AFTER_SHOW) {
			runPendingAction();
			AdManager.interstitialDone();
		}
		
		return result;
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.mivorio.dev628627.app651385.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				// Senders must put a PlaybackState constant name in the STATE extra for valueOf to
				// parse.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev628627.app651385.extra.STATE"));
				switch (state) {
					case Paused:
						// Only the first pause after awaitingItem is set captures an item, because
						// the flag is cleared here.
						if (InterstitialHelperBase.awaitingItem) {
							pendingAudioItem = intent.getParcelableExtra("com.mivorio.dev628627.app651385.extra.CURRENT_ITEM");
							InterstitialHelperBase.awaitingItem = false;
						}
						break;
					default:
						break;
				}
			}
		}

	}

}
