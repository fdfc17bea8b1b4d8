/*
 * Runnable that closes dialog 3 on its owner activity and shows a long toast saying track info
 * could not be found.
 */
package com.mivorio.dev628627.app651385;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
	final Radio184986 owner;

	TrackInfoErrorToast(final Radio184986 activity)
    {
		super();
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
