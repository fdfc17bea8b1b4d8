package com.mivorio.dev628627.app651385;

/**
 * Steps and outcomes of a playlist manager's LOAD, EXPAND and SAVE jobs. The managers store name()
 * in their preferences and read it back with valueOf, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
