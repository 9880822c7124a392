package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

/**
 * One entry of an {@link AudioCacheMap}: where a track's URI is cached and how its download stands.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String uri;
    public String path = "";
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public boolean cached;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    /**
     * A fresh entry standing for a URI that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
