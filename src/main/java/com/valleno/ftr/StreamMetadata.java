/*
 * Holds the seven values of one status page read; the fields are final, so new values mean a new
 * object.
 */
package com.valleno.ftr;

/**
 * The values of a SHOUTcast server's status page (/7.html). The screen compares with empty() by
 * identity, so empty() always returns the same instance.
 */
public class StreamMetadata {
    /**
     * Shared placeholder for when no page has been read; its numbers are all zero.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while a source feeds the server, 0 when it is down. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    /** Unique listeners. */
    public final int listenerCount;
    public final int bitrate;
    private final String title;

    /**
     * Package-private: StreamTrackInfoTask.parse builds it with the values in page order.
     */
    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                   int listenerCount, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.listenerCount = listenerCount;
        this.bitrate = bitrate;
        this.title = title;
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The song title is the rest of the page line, so it may contain commas.
     */
    public String getTitle() {
        return title;
    }
}
