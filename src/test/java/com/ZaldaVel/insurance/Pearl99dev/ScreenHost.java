package com.ZaldaVel.insurance.Pearl99dev;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for a screen under Robolectric: it creates the services the screen
 * binds (AudioService, AudioCacheService), hands out their binders, gives every media source a
 * length so playback can start, launches the screen and runs the playlist managers it starts.
 * It also answers the screen's web requests on a loopback server and picks out what it started.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService = bindable(AudioService.class,
            new Intent(AudioService.ACTION_START, null, app, AudioService.class));
    final AudioCacheService cacheService = bindable(AudioCacheService.class,
            new Intent(app, AudioCacheService.class));
    private HttpServer server;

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
        runManagers();
        return activity;
    }

    /**
     * Takes every started intent in order and runs those for the playlist managers, as the system
     * would, with what they start in turn; the others are dropped.
     */
    void runManagers() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio552653_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio552653_PlaylistManager.class).create().get().onHandleIntent(intent);
            } else if (name.equals(Audio552650_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio552650_PlaylistManager.class).create().get().onHandleIntent(intent);
            }
            idle();
        }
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

    /** The next service intent the app started with this action or for this class, null when none. */
    Intent nextStarted(String actionOrClass) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (actionOrClass.equals(intent.getAction())
                    || actionOrClass.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** The same, failing the test when there is none. */
    Intent started(String actionOrClass) {
        Intent intent = nextStarted(actionOrClass);
        assertNotNull("not started: " + actionOrClass, intent);
        return intent;
    }

    /** Selects the context menu item of the group for the row at position. */
    static boolean contextItem(Activity screen, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return screen.onContextItemSelected(item);
    }

    /** Answers the path with the body as contentType on the loopback server; returns its URL. */
    String serve(String path, String contentType, String body) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        answer(server, path, contentType, body);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers the path on server with the body as contentType. */
    static void answer(HttpServer server, String path, String contentType, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs the main looper while background tasks finish, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
            idle();
        }
        fail("timed out");
    }

    /** Waits for a shown dialog other than the progress dialog: the track info. */
    static Dialog awaitInfoDialog() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }
}
