package com.ZaldaVel.insurance.Pearl99dev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater: an IntentService that works
 * on one cache file per intent and reports to AudioCacheService by local broadcast. Once it is
 * stopped, cancelled is set and work not yet committed ends as CANCELLED. The ones started with
 * startForegroundService enter the foreground on the channel AudioCacheService creates.
 */
abstract class AudioCacheFileService extends IntentService {

    static final String EXTRA_FILENAME = "com.ZaldaVel.insurance.Pearl99dev.extra.FILENAME";

    volatile boolean cancelled;
    private final boolean foreground;

    AudioCacheFileService(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(true)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Broadcasts the action locally with the request's extras.
     */
    final void sendResult(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
