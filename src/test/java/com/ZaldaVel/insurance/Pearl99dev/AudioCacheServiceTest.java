/*
 * Tests the audio cache service by sending it start intents and direct calls, then standing in for
 * the system: whichever worker service the cache starts is run on this thread through its
 * onHandleIntent. The file at url comes from the host's local server. A receiver registered in
 * setUp collects the cache's broadcasts, and lastBroadcast reads the latest one of a kind. Worker
 * intents are taken off the application's started-service queue in order, so a test must run them
 * in the order the cache queued them. Each test makes its services through newService, so only one
 * cache service lives at a time.
 */
package com.ZaldaVel.insurance.Pearl99dev;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;

import com.ZaldaVel.insurance.Pearl99dev.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Drives AudioCacheService as the screens do, by intents and bound calls. The test plays the
 * system's part: it runs each service that the cache starts (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater) on the intent it was started with.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action and extra key below is built from this prefix, so the tests depend on these
     * strings matching the names the cache and its workers read.
     */
    private static final String P = "com.ZaldaVel.insurance.Pearl99dev";
    private static final String FROM_URI = P + ".extra.FROM_URI";
    private static final String TO_PATH = P + ".extra.TO_PATH";
    /**
     * Action of the autoplay intent; after a download that asks for autoplay, it is expected as
     * the next started service.
     */
    private static final String PLAY = P + ".audio.action.PLAY";

    private final ScreenHost host = new ScreenHost();
    private final Application app = host.app;
    /**
     * Filled by the receiver from setUp and scanned by lastBroadcast; it is never cleared, so it
     * keeps the whole test's broadcasts.
     */
    private List<Intent> broadcasts;
    /**
     * The cache service made last; newService destroys it before making another.
     */
    private AudioCacheService current;
    private LoopbackServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = host.server();
        url = server.url("/track.mp3");
        IntentFilter filter = new IntentFilter();
        // Listens for five broadcast kinds; a broadcast the cache sends under any other action is
        // not collected.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + ".AudioCache.broadcast." + action);
        }
        // An intent that names a category matches only a filter holding that category, so
        // broadcasts sent with CATEGORY_DEFAULT would be missed without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts = host.receive(filter);
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * The process holds one cache service: one made before is destroyed first.
     */
    private AudioCacheService newService() {
        // Destroying the previous service first keeps a single cache service, as one process would
        // have.
        if (current != null) {
            host.destroy(current);
        }
        current = host.service(AudioCacheService.class);
        return current;
    }

    private Intent cacheIntent(String action) {
        return new Intent(P + ".AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Runs the service an intent was started for on this thread, as IntentService would on its
     * worker, then delivers the broadcasts.
     */
    private void run(Intent intent) throws Exception {
        // The worker class comes from the intent's component, so this works for any of the
        // services the cache starts.
        Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
        // getDeclaredMethod finds only a method declared on the class itself, so each worker must
        // declare its own onHandleIntent.
        Method onHandleIntent = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
        // onHandleIntent is protected in IntentService, so it must be opened before the reflective
        // call.
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(host.service(serviceClass.asSubclass(Service.class)), intent);
        // Idling the main looper delivers the broadcasts the worker sent while it ran.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Runs the next started service of the given class; those started before it are passed by.
     */
    private void runNext(Class<? extends Service> serviceClass) throws Exception {
        Intent intent;
        // Intents for other classes are dropped from the queue. If no intent of the class is
        // queued, nextStarted returns null and the loop throws, failing the test.
        do {
            intent = nextStarted();
        } while (!intent.getComponent().getClassName().equals(serviceClass.getName()));
        run(intent);
    }

    private Intent lastBroadcast(String action) {
        // The loop keeps overwriting found, so the latest match is returned, or null if there is
        // none.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + ".AudioCache.broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    private PendingIntent autoplayIntent() {
        // Every call builds the same service intent with request code 1.
        return PendingIntent.getService(app, 1, new Intent(PLAY).setClassName(app, P + ".AudioService"), PendingIntent.FLAG_IMMUTABLE);
    }

    private void download(AudioCacheService cache) throws Exception {
        cache.download(url);
        runNext(FileDownloader.class);
    }

    @Test
    public void downloadCachesTheFileAndStartsAutoplay() throws Exception {
        AudioCacheService cache = newService();
        // A download request that asks for autoplay and carries the intent to start when the file
        // is in place.
        cache.onStartCommand(cacheIntent("DOWNLOAD").putExtra(FROM_URI, url)
                .putExtra(P + ".extra.AUTOPLAY", true).putExtra(P + ".extra.AUTOPLAY_INTENT", autoplayIntent()), 0, 1);
        runNext(FileDownloader.class);

        String path = cache.getFilePath(url);
        assertArrayEquals(LoopbackServer.BYTES, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = cache.getCacheItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        // The DOWNLOADED broadcast reports the same local path the cache hands out.
        assertEquals(path, lastBroadcast("DOWNLOADED").getStringExtra(TO_PATH));
        assertEquals(PLAY, nextStarted().getAction());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        AudioCacheService cache = newService();
        // The server sends the first part of this file, then waits on its release latch. This
        // holds the download open while it is cancelled.
        String slowUrl = server.url("/slow.mp3");
        cache.download(slowUrl);
        Intent request = nextStarted();
        FileDownloader downloader = host.service(FileDownloader.class);
        // The download blocks on its own thread, so this thread stays free to cancel it.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        assertTrue(server.firstPartSent.await(10, TimeUnit.SECONDS));

        cache.cancelDownload(slowUrl);
        // The cancel request reaches the downloader's onStartCommand while onHandleIntent is still
        // running on the worker.
        downloader.onStartCommand(nextStarted(), 0, 2);
        // Releasing the server lets the blocked read return, so the worker can see the cancel and
        // finish within the join's 10 s.
        server.release.countDown();
        worker.join(10000);
        shadowOf(getMainLooper()).idle();

        assertEquals(CacheStatus.CANCELLED, cache.getCacheItem(slowUrl).status);
        assertFalse(new File(cache.getFilePath(slowUrl)).exists());
        assertNull(lastBroadcast("DOWNLOADED"));
    }

    @Test
    public void savedCacheIsLoadedBackAndServesTheFile() throws Exception {
        AudioCacheService first = newService();
        download(first);
        String path = first.getFilePath(url);
        first.setProgress(url, 42);
        first.onStartCommand(cacheIntent("SAVE_CACHE").putExtra(P + ".extra.FILENAME", "saved.dat"), 0, 2);
        runNext(AudioCacheSaver.class);
        assertEquals("saved.dat", lastBroadcast("SAVED").getStringExtra(P + ".extra.FILENAME"));

        // A new process: no parked maps; an entry made before the cache file is chosen survives.
        AudioCacheService.putCacheMap("saved.dat", null);
        AudioCacheService second = newService();
        // An entry made before switchTo, which the load must keep alongside the loaded ones.
        second.setStatus("http://example.invalid/other.mp3", CacheStatus.PAUSED);
        second.switchTo("saved.dat");
        runNext(AudioCacheLoader.class);

        assertNotNull(lastBroadcast("LOADED"));
        CacheItem item = second.getCacheItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertEquals(42, item.progress);
        assertEquals(path, second.getFilePath(url));
        assertEquals(CacheStatus.PAUSED, second.getCacheItem("http://example.invalid/other.mp3").status);

        // The file is already cached, so the cache answers with ALREADY_IN_CACHE on the main
        // looper and starts no worker.
        second.onStartCommand(cacheIntent("DOWNLOAD").putExtra(FROM_URI, url), 0, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals(path, lastBroadcast("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertNull(nextStarted());
        // Nothing was handed to FileDownloader: no download counts, and the service stays out of the foreground.
        assertNull(shadowOf(second).getLastForegroundNotification());
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileInOnce() throws Exception {
        String oldKey = "http://example.invalid/old.mp3";
        String newKey = "http://example.invalid/new.mp3";
        AudioCacheService old = newService();
        old.setStatus(oldKey, CacheStatus.STOPPED);
        old.onStartCommand(cacheIntent("SAVE_CACHE").putExtra(P + ".extra.FILENAME", "old.dat"), 0, 1);
        runNext(AudioCacheSaver.class);
        // Drops the parked map, so the merge must read old.dat from disk.
        AudioCacheService.putCacheMap("old.dat", null);

        AudioCacheService cache = newService();
        cache.switchTo("current.dat");
        runNext(AudioCacheLoader.class);
        cache.setStatus(newKey, CacheStatus.PAUSED);
        // The merge adds the old file's entries to the current map, keeping the entry already in
        // it, and is carried out by a loader run.
        cache.mergeAndDelete("old.dat");
        runNext(AudioCacheLoader.class);

        assertEquals(CacheStatus.STOPPED, cache.getCacheItem(oldKey).status);
        assertEquals(CacheStatus.PAUSED, cache.getCacheItem(newKey).status);
        // The old file is deleted after the merge, so the test polls until it is gone.
        ScreenHost.await(() -> !app.getFileStreamPath("old.dat").exists());
        // A second merge of a deleted file queues no loader.
        cache.mergeAndDelete("old.dat");
        assertNull(nextStarted());
    }

    @Test
    public void deleteRemovesTheFileAndReportsDeleted() throws Exception {
        AudioCacheService cache = newService();
        download(cache);
        String path = cache.getFilePath(url);

        cache.onStartCommand(cacheIntent("DELETE").putExtra(FROM_URI, url), 0, 2);
        // The DELETED broadcast comes later, so the test polls for it.
        ScreenHost.await(() -> lastBroadcast("DELETED") != null);

        assertEquals(path, lastBroadcast("DELETED").getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(cache.getCacheItem(url).downloaded);
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        AudioCacheService cache = newService();
        cache.switchTo("before.dat");
        runNext(AudioCacheLoader.class);
        // The request is built while before.dat is current. It is held back until after the
        // switch.
        cache.startDownload(url, false, true, autoplayIntent());
        Intent request = nextStarted();
        // Switching saves the current map and then loads the new file, so a saver run comes before
        // the loader run.
        cache.switchTo("after.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);

        // The map parked for the old file is gone, so the updater reads that file.
        AudioCacheService.putCacheMap("before.dat", null);
        run(request);
        runNext(AudioCacheUpdater.class);

        assertEquals(url, lastBroadcast("DOWNLOADED").getStringExtra(FROM_URI));
        assertEquals(PLAY, nextStarted().getAction());
        // The finished download is recorded in before.dat, not in the map that is current now.
        assertFalse(cache.hasItem(url));
        AudioCacheService.putCacheMap("before.dat", null);
        cache.switchTo("before.dat");
        runNext(AudioCacheLoader.class);
        assertTrue(cache.getCacheItem(url).downloaded);
        assertTrue(new File(cache.getFilePath(url)).exists());
    }
}
