package com.mivorio.dev628627.app651385;

/**
 * A task that can be cancelled. An AsyncTask implements it with its own cancel(boolean).
 */
public interface Cancellable {

    boolean cancel(boolean mayInterruptIfRunning);
}
