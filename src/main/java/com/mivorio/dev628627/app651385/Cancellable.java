package com.mivorio.dev628627.app651385;

/**
 * A handle to work that runs in the background; AsyncTask's own {@code cancel} implements it.
 */
public interface Cancellable {
    boolean cancel(boolean mayInterruptIfRunning);
}
