package com.mivorio.dev628627.app651385;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed interval while started. start() and stop() may be
 * called any number of times; stop() drops the pending run.
 */
public class RepeatingTask {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public RepeatingTask(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
