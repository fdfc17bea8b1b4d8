package com.mivorio.dev628627.app651385;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A listener that records its calls and the thread each came on (the test runs on the main thread). */
class RecordingListener<T> implements TrackInfoListener<T> {
    final List<Object> calls = new ArrayList<>();
    private final Thread main = Thread.currentThread();

    @Override
    public void onResult(T result) {
        assertEquals(main, Thread.currentThread());
        calls.add(result);
    }

    @Override
    public void onError(String url, int errorCode) {
        assertEquals(main, Thread.currentThread());
        calls.add(url + " " + errorCode);
    }

    /** Waits for the task's background work, then lets the main looper deliver; returns the one call. */
    Object await(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        assertTrue("delivered off the main looper", calls.isEmpty());
        shadowOf(getMainLooper()).idle();
        assertEquals(1, calls.size());
        return calls.get(0);
    }
}
