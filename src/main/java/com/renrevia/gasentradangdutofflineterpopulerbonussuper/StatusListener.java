/*
 * Told when the cache status of the entry for a URI changes.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import com.renrevia.gasentradangdutofflineterpopulerbonussuper.CacheItem.CacheStatus;

public interface StatusListener {
    void onStatusChanged(String uri, CacheStatus status);
}
