/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev628627.app651385;

import android.widget.Toast;

final class Radio184987$18 implements Runnable {
	final Radio184987 this$0;

	Radio184987$18(Radio184987 radio184987) {
		this$0 = radio184987;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
