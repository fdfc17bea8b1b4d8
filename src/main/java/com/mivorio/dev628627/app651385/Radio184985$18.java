package com.mivorio.dev628627.app651385;

import android.widget.Toast;

// Runnable for when we've failed to get the track info so we show an error Toast:
final class TrackInfoToastRunnable implements Runnable {
    final Radio184985 owner;

    TrackInfoToastRunnable(Radio184985 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the Toast is shown.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
