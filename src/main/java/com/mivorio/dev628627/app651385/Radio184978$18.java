/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying the track info
 * is unavailable.
 */
package com.mivorio.dev628627.app651385;

import android.widget.Toast;

final class Radio184978$18
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio184978 owner;

    Radio184978$18(Radio184978 radio184978)
    {
        owner = radio184978;
    }
}
