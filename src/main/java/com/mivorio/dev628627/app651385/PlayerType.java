package com.mivorio.dev628627.app651385;

/**
 * How a podcast item is played by default (preference DEFAULT_PLAY_MODE): streamed from its URL,
 * or downloaded first. The names are the preference's stored values.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
