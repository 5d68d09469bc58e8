/*
 * Sets out how a screen talks to AudioCacheService by URL: it queues, cancels and deletes
 * downloads, reports progress and status, switches and merges cache files, and queries entries and
 * local paths.
 */
package com.elvenix.GeorgesWassouf;

/**
 * What a screen bound to AudioCacheService may ask of it. URLs are the cache keys.
 */
public interface CacheBinding {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    /**
     * pct is a percentage, as in CacheItem.progress.
     */
    void updateProgress(String key, int pct);

    void setStatus(String key, CacheItem.CacheState status);

    void setCacheFlag(String url, boolean cached);

    /** Merges the entries of an older cache file into the selected one and deletes that file. */
    void mergeAndDelete(String filename);

    /** Makes the named cache file the one downloads are recorded in, loading it if needed. */
    void selectFile(String filename);

    boolean queueDownload(String url);

    void cancelDownload(String url);

    boolean deleteCached(String url);

    CacheItem getItem(String url);

    /** True when the URL has an entry. */
    boolean isAvailable(String url);

    /** True when the URL's file is flagged as cached. */
    boolean isInCache(String url);

    String getLocalPath(String url);
}
