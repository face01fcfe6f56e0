/*
 * Tests FileDownloader under Robolectric by calling its handlers directly against a loopback HTTP
 * server, then reading the local broadcasts it sends back. setUp registers a receiver for the five
 * broadcast actions before the service is created, so every broadcast of a test lands in one
 * ordered list. actions() then drains the main looper and strips the shared prefix, so the tests
 * compare short names. Each request comes from request(), which points the download at a server
 * path and at track.mp3 in the app cache. close() hands teardown to ScreenHost, which destroys the
 * service, unregisters the receiver and stops the server.
 */
package com.ZaldaVel.insurance.Pearl99dev;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.ZaldaVel.insurance.Pearl99dev";
    /**
     * Every broadcast action is this prefix plus a suffix such as PROGRESS; actions() cuts the
     * prefix off by its length.
     */
    private static final String BROADCAST = P + ".FileDownloader.broadcast.";

    private final ScreenHost host = new ScreenHost();
    private final Application app = host.app;
    private List<Intent> broadcasts;
    private LoopbackServer server;
    private FileDownloader downloader;
    private File target;

    @Before
    public void setUp() throws Exception {
        // The server is started here, before any request() call asks it for a URL.
        server = host.server();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(BROADCAST + action);
        }
        // An intent's categories must all be in the filter for it to match, so broadcasts that
        // carry CATEGORY_DEFAULT would be missed without this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The returned list is live: the registered receiver appends to it as broadcasts arrive.
        broadcasts = host.receive(filter);
        downloader = host.service(FileDownloader.class);
        target = new File(app.getCacheDir(), "track.mp3");
    }

    @After
    public void close() {
        host.close();
    }

    private Intent request(String path) {
        return new Intent(app, FileDownloader.class)
                .putExtra(P + ".extra.FROM_URI", server.url(path))
                .putExtra(P + ".extra.TO_PATH", target.getPath());
    }

    private List<String> actions() {
        // Local broadcasts are delivered from the main looper, so idling it first moves any queued
        // ones into broadcasts.
        shadowOf(getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    @Test
    public void downloadReportsProgressAtLeastEvery2MbAndWritesTheFile() throws Exception {
        // Called on the test thread, so the whole download has finished when this returns.
        downloader.onHandleIntent(request("/track.mp3"));

        // The body is 5,000,000 bytes, and 5,000,000 / 2,097,152 is about 2.38, so reporting at
        // least every 2 MiB needs exactly three PROGRESS broadcasts here.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        long previous = 0;
        for (Intent progress : broadcasts.subList(1, 4)) {
            long bytes = progress.getLongExtra(P + ".extra.PROGRESS_BYTES", 0);
            // Each report must grow, and by less than 2 MiB plus 8192 bytes, which lets a report
            // come slightly after the 2 MiB mark is crossed.
            assertTrue(bytes > previous && bytes - previous < 2097152 + 8192);
            assertEquals(LoopbackServer.SIZE, progress.getLongExtra(P + ".extra.TOTAL_BYTES", 0));
            previous = bytes;
        }
        // The last report must be the whole body.
        assertEquals(LoopbackServer.SIZE, previous);
        assertEquals(target.getAbsolutePath(), broadcasts.get(4).getStringExtra(P + ".extra.TO_PATH"));
        assertArrayEquals(LoopbackServer.BYTES, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void unacceptableHtmlAnswerIsAnErrorAndLeavesNoFile() {
        Intent request = request("/page.html");
        // The server answers a ".html" path as text/html, which this list rejects.
        request.putStringArrayListExtra(P + ".extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
        downloader.onHandleIntent(request);

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
        assertFalse(target.exists());
    }

    @Test
    public void cancelForTheRunningSourceStopsIt() throws Exception {
        Intent request = request("/slow.mp3");
        // Runs on its own thread because the "/slow" answer blocks halfway until release is
        // counted down.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // firstPartSent fires after 2,500,000 bytes are flushed, so the download is under way when
        // the cancels arrive.
        assertTrue(server.firstPartSent.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent(P + ".FileDownloader.action.CANCEL");
        // Another source cancels nothing; the running one is cancelled; a bare cancel cancels all.
        downloader.onStartCommand(new Intent(cancel).putExtra(P + ".extra.FROM_URI", server.url("/other.mp3")), 0, 2);
        // A cancel naming a different source must not produce CANCELLED.
        assertFalse(actions().contains("CANCELLED"));
        downloader.onStartCommand(new Intent(cancel).putExtra(P + ".extra.FROM_URI", server.url("/slow.mp3")), 0, 3);
        downloader.onStartCommand(cancel, 0, 4);
        // Lets the server send the second half, so the worker is not left waiting on the response
        // while the test joins it.
        server.release.countDown();
        worker.join(10000);

        // The service's own worker runs what onStartCommand queued: a CANCEL must not be queued.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        List<String> actions = actions();
        assertTrue(actions.contains("CANCELLED"));
        // A cancelled download reports neither success nor error and leaves no file at the target.
        assertFalse(actions.contains("DOWNLOADED") || actions.contains("ERROR"));
        assertFalse(target.exists());
    }
}
