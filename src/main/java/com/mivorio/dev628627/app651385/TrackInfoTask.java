package com.mivorio.dev628627.app651385;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Looks up track information in the background and hands it to its listener from {@code onPostExecute}. A cancelled
 * task calls nothing: AsyncTask then skips {@code onPostExecute}.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> implements Cancellable {
    private static final String TAG = "TrackInfoTask";

    private final TrackInfoListener<R> listener;
    private String url;
    private int errorCode;

    protected TrackInfoTask(TrackInfoListener<R> listener) {
        this.listener = listener;
    }

    /** Returns the information, or throws: a timeout, another IOException, or anything else for a bad format. */
    protected abstract R load(P source) throws Exception;

    @SafeVarargs
    @Override
    protected final R doInBackground(P... sources) {
        P source = sources[0];
        url = source instanceof String ? (String) source : null;
        try {
            return load(source);
        } catch (Exception e) {
            errorCode = e instanceof SocketTimeoutException ? TrackInfoListener.ERROR_TIMEOUT
                    : e instanceof IOException ? TrackInfoListener.ERROR_IO : TrackInfoListener.ERROR_FORMAT;
            Log.w(TAG, "No track info from " + url, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(R result) {
        if (result != null) {
            listener.onResult(result);
        } else {
            listener.onError(url, errorCode);
        }
    }
}
