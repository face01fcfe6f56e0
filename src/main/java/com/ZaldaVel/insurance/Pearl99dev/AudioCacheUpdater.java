package com.ZaldaVel.insurance.Pearl99dev;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer current: takes the map parked
 * under EXTRA_AUDIO_CACHE_FILENAME, or loads that file (a new map if there is none), marks
 * EXTRA_KEY downloaded to the file at EXTRA_PATH and saves the file. Then broadcasts SAVED,
 * CANCELLED (stopped before the save) or ERROR with the request's extras (key, path, autoplay
 * and its intent). Started as a foreground service.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    static final String SAVED_ACTION = "com.ZaldaVel.insurance.Pearl99dev.AudioCacheUpdater.broadcast.SAVED";
    static final String CANCELLED_ACTION = "com.ZaldaVel.insurance.Pearl99dev.AudioCacheUpdater.broadcast.CANCELLED";
    static final String ERROR_ACTION = "com.ZaldaVel.insurance.Pearl99dev.AudioCacheUpdater.broadcast.ERROR";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ZaldaVel.insurance.Pearl99dev.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.ZaldaVel.insurance.Pearl99dev.extra.KEY";
    static final String EXTRA_PATH = "com.ZaldaVel.insurance.Pearl99dev.extra.PATH";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName(), true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = ERROR_ACTION;
        if (filename != null && filename.length() > 0 && key != null && path != null) {
            File file = getFileStreamPath(filename);
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    cacheMap = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
                }
                cacheMap.setFilename(key, new File(path).getName());
                cacheMap.setDownloaded(key, true);
                cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                if (cancelled) {
                    action = CANCELLED_ACTION;
                } else {
                    cacheMap.save(file);
                    action = SAVED_ACTION;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sendResult(action, intent);
    }
}
