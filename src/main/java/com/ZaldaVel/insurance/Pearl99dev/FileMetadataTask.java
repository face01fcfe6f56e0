/*
 * Reads the title, artist, album and year tags of one track, given as a file path or URL, in
 * doInBackground. The path picks the retriever's data source, readTags fills a TrackMetadata, and
 * release frees the retriever on every exit path.
 */
package com.ZaldaVel.insurance.Pearl99dev;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or a URL. A track whose tags can't be read gives
 * null.
 */
public class FileMetadataTask extends TrackInfoTask<String> {

    public FileMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... paths) {
        String path = paths[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.contains("://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata info = new TrackMetadata();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes "", so the four fields are never null.
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Failures here are printed, not thrown, so they can't replace doInBackground's
            // result.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
