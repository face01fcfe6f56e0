package com.ZaldaVel.insurance.Pearl99dev;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page 7.html of a stream's server. Its body is one comma list:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title
 * (the title may hold commas itself). A page that can't be fetched or read gives
 * TrackMetadata.empty().
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

    public StreamMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // The server answers a player with the stream itself and only a browser with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder page = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
            } finally {
                connection.disconnect();
            }
            return parse(page.toString());
        } catch (IOException e) {
            return TrackMetadata.empty();
        }
    }

    private static TrackMetadata parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        TrackMetadata info = new TrackMetadata();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
        info.title = fields[6].trim();
        return info;
    }
}
