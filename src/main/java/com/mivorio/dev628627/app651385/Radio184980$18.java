/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev628627.app651385;

import android.widget.Toast;

final class Radio184980$18 implements Runnable {
	final Radio184980 radio;
	Radio184980$18(Radio184980 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
