package com.ZaldaVel.insurance.Pearl99dev;

/**
 * What the track info dialog shows beside the item's own title and description: the figures of a
 * live stream's status page, or the tags of a track's file.
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** Nonzero when the stream's source is connected. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    public String artist = "";
    public String album = "";
    public String year = "";
    String title = "";

    public TrackMetadata() {
    }

    /** The one instance that stands for "no metadata"; callers compare against it by identity. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song now playing on a stream, or the track's title tag; never null. */
    public String getTitle() {
        return title;
    }
}
