package com.ZaldaVel.insurance.Pearl99dev;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME from the app's files directory into a map, parks
 * it with AudioCacheService.putCacheMap under that name, then broadcasts LOADED, FILE_NOT_FOUND,
 * CANCELLED (stopped before the map was parked) or ERROR with the request's extras, which echo
 * EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheFileService {

    static final String LOADED_ACTION = "com.ZaldaVel.insurance.Pearl99dev.AudioCacheLoader.broadcast.LOADED";
    static final String FILE_NOT_FOUND_ACTION = "com.ZaldaVel.insurance.Pearl99dev.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String CANCELLED_ACTION = "com.ZaldaVel.insurance.Pearl99dev.AudioCacheLoader.broadcast.CANCELLED";
    static final String ERROR_ACTION = "com.ZaldaVel.insurance.Pearl99dev.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName(), false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action = ERROR_ACTION;
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                action = FILE_NOT_FOUND_ACTION;
            } else {
                try {
                    AudioCacheMap cacheMap = AudioCacheMap.load(file);
                    if (cancelled) {
                        action = CANCELLED_ACTION;
                    } else {
                        AudioCacheService.putCacheMap(filename, cacheMap);
                        action = LOADED_ACTION;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        sendResult(action, intent);
    }
}
