package com.lorvedex.bestlagureligiopick;

/**
 * The status of a live stream as its SHOUTcast server's 7.html page gives it.
 * {@link #empty()} is one shared instance meaning "no status"; the screens compare with it by identity.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while a source feeds the stream (shown as online), 0 otherwise. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song now playing; "" when the server gives none. */
    String getSongTitle() {
        return songTitle;
    }
}
