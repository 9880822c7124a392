/*
 * Declares the cache operations that a client bound to the cache service can call. Most take a
 * track's URI string; getDirectory takes nothing, and setCurrentCache and requestMerge take a
 * cache file name.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.app.PendingIntent;

/**
 * The cache control that a client bound to {@link AudioCacheService} uses.
 */
public interface AudioCacheApi {
    /**
     * Unlike the other URI methods, this one also takes two flags and a PendingIntent along with
     * the source URI.
     */
    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean requestDownload(String uri);

    void cancelDownload(String uri);

    boolean deleteCached(String uri);

    CacheItem getItem(String uri);

    boolean contains(String uri);

    boolean isCached(String uri);

    String getPath(String uri);

    String getFileName(String uri);

    String getDirectory();

    void setCurrentCache(String cacheFilename);

    void requestMerge(String cacheFilename);
}
