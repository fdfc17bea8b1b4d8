/*
 * Runnable that removes dialog 3 of Radio184979 and shows the unable_to_get_track_info toast.
 */
package com.mivorio.dev628627.app651385;

import android.widget.Toast;

final class Radio184979$18
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Radio184979$18(Radio184979 radio)
    {
        this$0 = radio;
    }

    final Radio184979 this$0;

}
