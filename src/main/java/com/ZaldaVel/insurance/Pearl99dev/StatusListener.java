package com.ZaldaVel.insurance.Pearl99dev;

/**
 * Told by an AudioCacheMap when the status of one of its entries changes.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
