package com.ZaldaVel.insurance.Pearl99dev;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the tests under Robolectric: it makes the services a test runs,
 * and for a screen it creates the services the screen binds (AudioService, AudioCacheService),
 * hands out their binders, gives every media source a length so playback can start, launches the
 * screen and runs the playlist managers it starts. It also answers web requests on a loopback
 * server and picks out what the app started. close() destroys every screen and service it made,
 * so that none of them receives the next test's broadcasts.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    /** The services the screens bind, made when the first screen is launched. */
    AudioService audioService;
    AudioCacheService cacheService;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private LoopbackServer server;

    ScreenHost() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(65000, 0);
            }
        });
    }

    /** Creates the service as the system does. */
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        services.add(controller);
        return controller.get();
    }

    /** Destroys a service made here before the test ends, as the system does when it stops one. */
    void destroy(Service service) {
        for (ServiceController<?> controller : services) {
            if (controller.get() == service) {
                controller.destroy();
                services.remove(controller);
                return;
            }
        }
    }

    /** The service answers binds with an intent like bindIntent (same action and class). */
    private <T extends Service> T bindable(Class<T> serviceClass, Intent bindIntent) {
        T service = service(serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app, serviceClass), service.onBind(bindIntent));
        return service;
    }

    /** Creates, starts and resumes the screen. */
    <T extends Activity> ActivityController<T> setup(Class<T> screen) {
        return setup(screen, null);
    }

    /** The same, launched with the intent. */
    <T extends Activity> ActivityController<T> setup(Class<T> screen, Intent intent) {
        if (audioService == null) {
            audioService = bindable(AudioService.class,
                    new Intent(AudioService.ACTION_START, null, app, AudioService.class));
            cacheService = bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    <T extends Activity> T launch(Class<T> screen) {
        T activity = setup(screen).get();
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
                service(Audio552653_PlaylistManager.class).onHandleIntent(intent);
            } else if (name.equals(Audio552650_PlaylistManager.class.getName())) {
                service(Audio552650_PlaylistManager.class).onHandleIntent(intent);
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Collects the local broadcasts that match the filter, in order. */
    List<Intent> receive(IntentFilter filter) {
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
        return received;
    }

    LoopbackServer server() throws IOException {
        if (server == null) {
            server = new LoopbackServer();
        }
        return server;
    }

    /** Answers the path with the body as contentType on the loopback server; returns its URL. */
    String serve(String path, String contentType, String body) throws IOException {
        return server().serve(path, contentType, body);
    }

    /** Ends what the test started: the screens, then the services, the receivers and the server. */
    void close() {
        for (ActivityController<?> screen : screens) {
            screen.close();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        if (server != null) {
            server.stop();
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

    /** Waits for a shown dialog other than the progress dialog: the track info. The progress dialog is closed by then. */
    static Dialog awaitInfoDialog() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("the progress dialog still shows", dialog instanceof ProgressDialog && dialog.isShowing());
        }
        return ShadowDialog.getLatestDialog();
    }
}
