package com.ZaldaVel.insurance.Pearl99dev;

/**
 * What the download cache takes from the playback side: the status and the stored position of a
 * track, keyed by its url.
 */
public interface StatusCallbacks {
    void setStatus(String key, CacheItem.CacheStatus status);

    void setProgress(String key, int progress);
}
