package com.mivorio.dev628627.app651385;

/**
 * A stream server's status, as its SHOUTcast-style {@code /7.html} page tells it.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** The stream status: 1 while a source is on air, else 0. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one "no stream info" value; callers compare it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song on air, or "" (never null). */
    public String getSongTitle() {
        return songTitle;
    }
}
