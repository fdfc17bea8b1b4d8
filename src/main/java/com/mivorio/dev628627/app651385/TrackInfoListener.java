package com.mivorio.dev628627.app651385;

/**
 * Receives the outcome of a {@link TrackInfoTask}: exactly one of the two calls, on the UI thread, and none once the
 * task is cancelled.
 */
public interface TrackInfoListener<T> {
    int ERROR_IO = -1;
    int ERROR_TIMEOUT = -2;
    int ERROR_FORMAT = -3;

    void onResult(T result);

    /** @param url the string the task was executed with, or null for an asset */
    void onError(String url, int errorCode);
}
