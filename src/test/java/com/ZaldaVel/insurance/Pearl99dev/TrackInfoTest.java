/*
 * Drives the background track-info tasks and the track resolver through branches the screen tests
 * leave untouched. The inputs are pages served locally by the host and tags registered with
 * Robolectric's metadata retriever shadow. Each task reports through a callback or listener. The
 * test collects these results in a list or an Outcome and runs the main looper until one arrives.
 * Cases covered are a status page that is not a comma list, a file with tags, an unreadable file,
 * an HTML body sent as audio, and a refused connection.
 */
package com.ZaldaVel.insurance.Pearl99dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The track-info tasks' and the stream resolver's own branches; the screens' tests take their
 * usual paths (a status page, an asset's tags, an HTML page, a stream).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final ScreenHost host = new ScreenHost();
    /**
     * Typed as Object so that a null result is still recorded; awaitResult removes entries in
     * arrival order.
     */
    private final List<Object> results = new ArrayList<>();
    private final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
        @Override
        public void onTrackInfo(TrackMetadata info) {
            results.add(info);
        }
    };

    @After
    public void close() {
        host.close();
    }

    /** Runs the main looper until the task's result has arrived. */
    private Object awaitResult() throws InterruptedException {
        // Polls the condition while the looper runs, since the callback that appends to results
        // fires on the main thread.
        ScreenHost.await(() -> !results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void statusPageThatIsNoCommaListGivesNoFigures() throws Exception {
        // Only /7.html is served; the task receives the /stream address on the same server.
        String stream = host.serve("/7.html", "text/html", "<html><body><h1>Welcome</h1></body></html>")
                .replace("/7.html", "/stream");
        new StreamMetadataTask(callback).execute(stream);
        // Identity is checked, so the task must return the shared empty instance itself, not an
        // equal copy.
        assertSame(TrackMetadata.empty(), awaitResult());
    }

    @Test
    public void fileTagTaskReadsTitleArtistAlbumAndYear() throws Exception {
        File track = File.createTempFile("track", ".mp3");
        // The 64 bytes only give the file content; the tags come from the shadow, which looks them
        // up by this path's DataSource.
        Files.write(track.toPath(), new byte[64]);
        DataSource file = DataSource.toDataSource(track.getPath());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new FileMetadataTask(callback).execute(track.getPath());
        TrackMetadata info = (TrackMetadata) awaitResult();
        assertEquals("Title", info.getTitle());
        // The title is read through its getter, the other tags as fields.
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);

        // A track the retriever can't read still reports, with null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/missing.mp3"), new IllegalArgumentException());
        new FileMetadataTask(callback).execute("/missing.mp3");
        assertNull(awaitResult());
    }

    /**
     * Records whichever listener method fires; resolve() stops waiting once resolved is set or
     * errorId is nonzero, so an error id of 0 would not end the wait.
     */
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
        ScreenHost.await(() -> outcome.resolved != null || outcome.errorId != 0);
        return outcome;
    }

    @Test
    public void resolverRefusesAnHtmlBodyAndADeadUrl() throws Exception {
        // The content type claims audio while the body is HTML, so the resolver has to look at the
        // body itself, not only the header.
        String disguised = host.serve("/disguised", "audio/mpeg", "<!DOCTYPE html><html><body>Player</body></html>");
        Outcome html = resolve(disguised);
        assertEquals(-3, html.errorId);
        // In this failure the listener's bad_html argument carries the URL that returned the HTML
        // page.
        assertEquals(disguised, html.badHtml);

        // Binding port 0 on loopback picks a free port; closing the socket leaves no listener
        // there, so the connection below is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        Outcome refused = resolve("http://127.0.0.1:" + port + "/stream");
        assertNull(refused.resolved);
        // A refused connection reports -2 and never reaches onResolved.
        assertEquals(-2, refused.errorId);
    }
}
