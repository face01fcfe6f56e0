package com.ZaldaVel.insurance.Pearl99dev;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService parked with putCacheMap under EXTRA_FILENAME to
 * that file in the app's files directory, then broadcasts SAVED, CANCELLED (stopped before the
 * write) or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    static final String SAVED_ACTION = "com.ZaldaVel.insurance.Pearl99dev.AudioCacheSaver.broadcast.SAVED";
    static final String CANCELLED_ACTION = "com.ZaldaVel.insurance.Pearl99dev.AudioCacheSaver.broadcast.CANCELLED";
    static final String ERROR_ACTION = "com.ZaldaVel.insurance.Pearl99dev.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName(), true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String action = ERROR_ACTION;
        if (cancelled) {
            action = CANCELLED_ACTION;
        } else if (cacheMap != null) {
            try {
                cacheMap.save(getFileStreamPath(filename));
                action = SAVED_ACTION;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sendResult(action, intent);
    }
}
