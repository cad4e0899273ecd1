/*
 * Holds a cached URI's download status, pin and progress values and file location, in public
 * fields that callers read and set directly.
 */
package com.valleno.ftr;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the state of a URI's download and where its file is. Written to
 * the cache files with Java serialization.
 */
public class CacheItem implements Serializable {

    /**
     * Fixed so that files written before a rebuild still read back; changing it makes old cache
     * files unreadable.
     */
    private static final long serialVersionUID = 1L;

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    public Status status = Status.NONE;
    public boolean pinned;
    public boolean downloaded;
    public int progress;
    /** The file's full path, and its name in the cache folder. */
    public String path = "";
    public String fileName = "";

    /** Stands for a URI that has no entry, so callers need no null check. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
