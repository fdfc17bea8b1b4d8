/*
 * Runnable that removes dialog 3 from the radio and shows a long toast saying track info could not
 * be obtained.
 */
package com.mivorio.dev628627.app651385;

import android.widget.Toast;

final class ToastTrackInfoError
        implements Runnable {
    final Radio184984 radio;

    ToastTrackInfoError(Radio184984 paramRadio184984) { this.radio = paramRadio184984; } 

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
