/*
 * Dismisses dialog 3 and tells the user in a toast that the track info could not be obtained.
 */
package com.mivorio.dev628627.app651385;

import android.widget.Toast;

final class Radio184982$18
        implements Runnable {

    Radio184982$18(Radio184982 radio) {
        outer = radio;
    }

    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio184982 outer;
}
