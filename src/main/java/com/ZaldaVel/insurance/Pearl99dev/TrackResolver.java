package com.ZaldaVel.insurance.Pearl99dev;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Checks off the main thread that a live stream's URL answers with a stream rather than an HTML
 * page, and reports to the listener on the main thread. Run it with execute(url).
 */
public class TrackResolver extends AsyncTask<String, Void, ResolvedTrack> {

    /** The answer's content type is HTML. */
    static final int ERROR_HTML_CONTENT_TYPE = -1;
    /** The URL could not be reached or read. */
    private static final int ERROR_IO = -2;
    /** The answer's body is an HTML page whatever its content type says. */
    static final int ERROR_HTML_BODY = -3;

    public interface Listener {
        void onResolved(ResolvedTrack resolvedTrack);

        void onFailed(String url, int errorId);
    }

    private final Listener listener;
    /** Set by doInBackground when it gives no ResolvedTrack. */
    private String url;
    private int errorId;

    public TrackResolver(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ResolvedTrack doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                String contentType = connection.getContentType();
                if (contentType != null && contentType.toLowerCase(Locale.US).contains("text/html")) {
                    errorId = ERROR_HTML_CONTENT_TYPE;
                    return null;
                }
                // A stream starts sending at once, so the first read is enough to tell a page.
                byte[] start = new byte[1024];
                int count;
                try (InputStream in = connection.getInputStream()) {
                    count = in.read(start);
                }
                String head = count > 0 ? new String(start, 0, count, "ISO-8859-1").toLowerCase(Locale.US) : "";
                if (head.contains("<html") || head.contains("<!doctype html")) {
                    errorId = ERROR_HTML_BODY;
                    return null;
                }
                return new ResolvedTrack(connection.getURL().toString());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorId = ERROR_IO;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ResolvedTrack resolvedTrack) {
        if (resolvedTrack != null) {
            listener.onResolved(resolvedTrack);
        } else {
            listener.onFailed(url, errorId);
        }
    }
}
