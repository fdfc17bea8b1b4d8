package com.mivorio.dev628627.app651385;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's playback service.
 */
public class AudioService extends Service {

    /** Playback states; the constant names are broadcast and saved as text, so they stay as spelled. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
