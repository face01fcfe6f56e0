package com.ZaldaVel.insurance.Pearl99dev;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Playback service (in progress: only its states so far).
 */
public class AudioService extends Service {

    public enum State { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }
}
