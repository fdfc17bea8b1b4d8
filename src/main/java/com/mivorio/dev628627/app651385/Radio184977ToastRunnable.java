/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev628627.app651385;

import android.widget.Toast;

final class Radio184977ToastRunnable implements Runnable
{
	final Radio184977 activity;
	Radio184977ToastRunnable(Radio184977 act)
	{
		activity = act;
	}
	@Override public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
