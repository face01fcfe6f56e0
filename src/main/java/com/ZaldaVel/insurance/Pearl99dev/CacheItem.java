package com.ZaldaVel.insurance.Pearl99dev;

/**
 * One entry of an AudioCacheMap: the name of the track's file in the cache directory, whether
 * that file is fully downloaded, the track's cache or playback status and its stored position.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    public boolean downloaded;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.status = status;
        item.downloaded = downloaded;
        item.progress = progress;
        return item;
    }
}
