package com.ZaldaVel.insurance.Pearl99dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private String base;
    private final List<Object> results = new ArrayList<>();
    private final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
        @Override
        public void onTrackInfo(TrackMetadata info) {
            results.add(info);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, String contentType, String body) {
        ScreenHost.answer(server, path, contentType, body);
    }

    /** Runs the main looper until the task's result has arrived. */
    private Object awaitResult() throws InterruptedException {
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void streamStatusPageGivesItsFiguresAndSongTitle() throws Exception {
        serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>");
        new StreamMetadataTask(callback).execute(base + "/;stream.mp3");
        TrackMetadata info = (TrackMetadata) awaitResult();
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live", info.getTitle());
    }

    @Test
    public void statusPageThatIsNoCommaListGivesNoFigures() throws Exception {
        serve("/7.html", "text/html", "<html><body><h1>Welcome</h1></body></html>");
        new StreamMetadataTask(callback).execute(base + "/stream");
        assertSame(TrackMetadata.empty(), awaitResult());
    }

    @Test
    public void tagTasksReadTitleArtistAlbumAndYear() throws Exception {
        File track = File.createTempFile("track", ".mp3");
        Files.write(track.toPath(), new byte[64]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(track, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        DataSource file = DataSource.toDataSource(track.getPath());
        for (DataSource source : new DataSource[] { asset, file }) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        new AssetMetadataTask(callback).execute(afd);
        new FileMetadataTask(callback).execute(track.getPath());
        for (int i = 0; i < 2; i++) {
            TrackMetadata info = (TrackMetadata) awaitResult();
            assertEquals("Title", info.getTitle());
            assertEquals("Artist", info.artist);
            assertEquals("Album", info.album);
            assertEquals("1999", info.year);
        }
        // A track the retriever can't read still reports, with null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/missing.mp3"), new IllegalArgumentException());
        new FileMetadataTask(callback).execute("/missing.mp3");
        assertNull(awaitResult());
    }

    private static class Outcome implements TrackResolver.Listener {
        ResolvedTrack resolved;
        String badHtml;
        int errorId;

        @Override
        public void onResolved(ResolvedTrack resolvedTrack) {
            resolved = resolvedTrack;
        }

        @Override
        public void onFailed(String bad_html, int error_id) {
            badHtml = bad_html;
            errorId = error_id;
        }
    }

    private Outcome resolve(String url) throws InterruptedException {
        Outcome outcome = new Outcome();
        new TrackResolver(outcome).execute(url);
        for (int i = 0; i < 1000 && outcome.resolved == null && outcome.errorId == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome;
    }

    @Test
    public void resolverTellsStreamsFromHtmlPagesAndDeadUrls() throws Exception {
        serve("/stream", "audio/mpeg", "\u00ff\u00fb\u0090\u0000 audio frames");
        serve("/page", "text/html; charset=utf-8", "<html><body>Player</body></html>");
        serve("/disguised", "audio/mpeg", "<!DOCTYPE html><html><body>Player</body></html>");

        assertEquals(base + "/stream", resolve(base + "/stream").resolved.url);

        Outcome page = resolve(base + "/page");
        assertNull(page.resolved);
        assertEquals(-1, page.errorId);
        assertEquals(base + "/page", page.badHtml);

        assertEquals(-3, resolve(base + "/disguised").errorId);

        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        Outcome refused = resolve("http://127.0.0.1:" + port + "/stream");
        assertNull(refused.resolved);
        assertEquals(-2, refused.errorId);
    }
}
