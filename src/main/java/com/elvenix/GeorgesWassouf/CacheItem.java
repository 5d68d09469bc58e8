/*
 * A plain mutable record with public fields that the map and its users read and write directly.
 */
package com.elvenix.GeorgesWassouf;

/**
 * One entry of an AudioCacheMap: where a track's file lies in the cache directory, whether it is
 * cached there, and what is happening to it now.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * One shared instance for every unknown URL, so a caller that writes its fields changes what
     * every later lookup of an unknown URL returns.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** File name in the cache directory; "" until a download is queued. */
    public String path = "";
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /** Download progress in percent. */
    public int progress;

    /** The item for a URL the map does not know. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
