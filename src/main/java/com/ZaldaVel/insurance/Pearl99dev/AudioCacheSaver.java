package com.ZaldaVel.insurance.Pearl99dev;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService parked with putCacheMap under EXTRA_FILENAME to
 * that file in the app's files directory, then broadcasts SAVED, CANCELLED (stopped before the
 * write) or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    static final String SAVED_ACTION = "com.ZaldaVel.insurance.Pearl99dev.AudioCacheSaver.broadcast.SAVED";
    static final String CANCELLED_ACTION = "com.ZaldaVel.insurance.Pearl99dev.AudioCacheSaver.broadcast.CANCELLED";
    static final String ERROR_ACTION = "com.ZaldaVel.insurance.Pearl99dev.AudioCacheSaver.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.ZaldaVel.insurance.Pearl99dev.extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The notification of the cache's file services while they run in the foreground, on the
     * channel AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_file_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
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
        sendResult(this, action, intent);
    }

    /**
     * Broadcasts the action locally with the request's extras.
     */
    static void sendResult(Context context, String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }
}
