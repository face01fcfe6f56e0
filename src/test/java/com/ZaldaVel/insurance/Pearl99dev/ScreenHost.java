package com.ZaldaVel.insurance.Pearl99dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the system's part for a screen under Robolectric: it creates the services the screen
 * binds (AudioService, AudioCacheService), hands out their binders, gives every media source a
 * length so playback can start, and launches the screen.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService = bindable(AudioService.class,
            new Intent(AudioService.ACTION_START, null, app, AudioService.class));
    final AudioCacheService cacheService = bindable(AudioCacheService.class,
            new Intent(app, AudioCacheService.class));

    ScreenHost() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(65000, 0);
            }
        });
    }

    /** The service answers binds with an intent like bindIntent (same action and class). */
    private <T extends Service> T bindable(Class<T> serviceClass, Intent bindIntent) {
        T service = Robolectric.buildService(serviceClass).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app, serviceClass), service.onBind(bindIntent));
        return service;
    }

    <T extends Activity> T launch(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the next intent the app started for a service to that service, if it is ours. */
    Intent deliverNext() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null && intent.getComponent() != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(intent, 0, 1);
            }
        }
        idle();
        return intent;
    }
}
