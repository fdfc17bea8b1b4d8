/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev628627.app651385;

import android.widget.Toast;

final class Radio184983$18 implements Runnable {
    final Radio184983 outer;

    Radio184983$18(Radio184983 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
