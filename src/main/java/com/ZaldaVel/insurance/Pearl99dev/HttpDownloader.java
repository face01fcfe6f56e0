package com.ZaldaVel.insurance.Pearl99dev;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HttpURLConnection, reporting progress to a listener that can
 * stop the download.
 */
public final class HttpDownloader {

    public interface ProgressListener {
        /** Bytes between two progress reports. */
        int getProgressStep();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long downloadedBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Writes the body of fromUri to target. An HTTP error status, or a content type listed in
     * unacceptableMimeTypes, is an IOException and leaves no file behind.
     */
    public static void download(String fromUri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes)
                    if (mimeType.equalsIgnoreCase(unacceptable))
                        throw new IOException("Unacceptable content type " + mimeType);
            }
            if (listener != null)
                listener.setTotalBytes(connection.getContentLength());

            File parent = target.getParentFile();
            if (parent != null)
                parent.mkdirs();
            long downloaded = 0;
            long nextReport = listener != null ? listener.getProgressStep() : Long.MAX_VALUE;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                // From here on a failure leaves a partial file, which is removed below.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    if (downloaded >= nextReport) {
                        nextReport = downloaded + listener.getProgressStep();
                        if (listener.onProgress(downloaded)) {
                            stopped = true;
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                target.delete();
                throw e;
            }
            if (stopped)
                target.delete();
            else if (listener != null)
                listener.onProgress(downloaded);
        } finally {
            connection.disconnect();
        }
    }
}
