package com.ZaldaVel.insurance.Pearl99dev;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a play order (sequential or shuffled) and the
 * repeat mode that decides where playback goes next. The id is a path whose folder part names the
 * playlist's folder under assets/, for example "Audio552650/playlist_1" and "Audio552650".
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC moves on to the next track when one completes. */
    public enum Advance { AUTOMATIC }

    /** What asks for the next track: the user, or the end of the current one. */
    public enum Trigger { MANUAL, COMPLETION }

    /**
     * The application context, kept so that an Expander can open playlist files under assets/.
     * Every Builder, FileStore load and isExpandable() call sets it.
     */
    private static Context appContext;

    private static final Random random = new Random();

    public final String id;
    public String title;
    public String author;
    public String source;
    public String description;
    public String artwork;
    public final String folder;
    public final Advance advance;
    public PlaylistMode playlistMode;
    public RepeatMode repeatMode;
    public final String ownerClass;
    public AudioService.State playerState = AudioService.State.Stopped;
    private final List<AudioItem> items;
    /** Shuffled play order (item indices), used while playlistMode is SHUFFLE. */
    private int[] shuffleOrder;
    private int currentIndex = -1;

    private Playlist(String id, Advance advance, PlaylistMode playlistMode, RepeatMode repeatMode,
                     String ownerClass, List<AudioItem> items) {
        this.id = id;
        this.folder = folderOf(id);
        this.advance = advance != null ? advance : Advance.AUTOMATIC;
        this.playlistMode = playlistMode != null ? playlistMode : PlaylistMode.SEQUENTIAL;
        this.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
        this.ownerClass = ownerClass;
        this.items = items;
    }

    /** A playlist of one track. */
    static Playlist single(String id, AudioItem item) {
        List<AudioItem> list = new ArrayList<>();
        list.add(item);
        return new Playlist(id, null, null, null, null, list);
    }

    private static String folderOf(String id) {
        int slash = id == null ? -1 : id.lastIndexOf('/');
        return slash > 0 ? id.substring(0, slash) : "";
    }

    private static void setContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Throws IllegalStateException while no Builder, FileStore or isExpandable() has given the
     * playlists a context, so no playlist can have been built from resources or a file yet.
     */
    public static void checkState() {
        if (appContext == null) {
            throw new IllegalStateException("Playlist used before any playlist was built");
        }
    }

    /**
     * True when one of the tracks named by the two resource arrays is a playlist file (.pls or
     * .m3u), which the playlist manager has to expand.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        setContext(context);
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (AudioItem.Type.of(types[i], files[i]) == AudioItem.Type.PLAYLIST_FILE) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same playlist: the same id, whatever instance or order. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** True only for this very instance. */
    public boolean matches(Object other) {
        return other == this;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(playOrder(), other.playOrder());
    }

    /**
     * Draws a new shuffled play order that starts with the current track, so the tracks not yet
     * heard follow it.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /** The shuffled order while playlistMode is SHUFFLE, drawn here when none fits the list. */
    private int[] playOrder() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private int orderPosition(int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track after the current one in play order and returns its index, or returns -1
     * and stays where it is when there is none. At a track's completion ONE_TRACK repeats it;
     * past the last track only ALL_TRACKS starts over.
     */
    public int next(Trigger trigger) {
        if (items.isEmpty()) {
            return -1;
        }
        if (trigger == Trigger.COMPLETION) {
            if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
                return currentIndex;
            }
        }
        int[] order = playOrder();
        int position = orderPosition(order) + 1;
        if (position >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order[position];
        return currentIndex;
    }

    /**
     * Moves to the track before the current one in play order and returns its index. Before the
     * first track ALL_TRACKS goes round to the last; otherwise the first one stays.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int[] order = playOrder();
        int position = orderPosition(order) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS && currentIndex != -1 ? order.length - 1 : 0;
        }
        currentIndex = order[position];
        return currentIndex;
    }

    private static List<AudioItem> readItems(Resources res, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
        String[] files = res.getStringArray(filesResId);
        String[] titles = res.getStringArray(titlesResId);
        String[] descriptions = res.getStringArray(descriptionsResId);
        String[] types = res.getStringArray(typesResId);
        List<AudioItem> list = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            list.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.of(types[i], files[i])));
        }
        return list;
    }

    /**
     * Builds a playlist from an id, its modes and the tracks of the four resource arrays.
     */
    public static class Builder {
        public String id;
        public Advance advance = Advance.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            setContext(context);
        }

        /**
         * Adds the tracks named by the files, titles, descriptions and track types arrays, in
         * their order. Playlist files are added as they are; the playlist manager expands them.
         */
        public Builder addTracks(Context context, int filesResId, int titlesResId,
                                 int descriptionsResId, int typesResId) {
            items.addAll(readItems(context.getResources(), filesResId, titlesResId,
                    descriptionsResId, typesResId));
            return this;
        }

        public Playlist build() {
            return new Playlist(id, advance, playlistMode, repeatMode, ownerClass,
                    new ArrayList<>(items));
        }
    }

    /**
     * Builds the expanded form of a playlist from the resource arrays: every playlist file track
     * (.pls or .m3u, an asset under the playlist's folder or a URL) is read, and its entries take
     * its place as live streams. Runs on the caller's thread; cancel() from another thread stops
     * it between entries.
     */
    public static class Expander {
        public final String id;
        public String title;
        public String author;
        public String source;
        public String description;
        public String artwork;
        /** Taken from the playlist being expanded, so the expanded one keeps its owner and modes. */
        public PlaylistMode playlistMode;
        public RepeatMode repeatMode;
        public String ownerClass;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile int phase;  // 0 new, 1 started, 2 running, 3 done
        private volatile boolean cancelled;
        private boolean failed;

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Expander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            phase = 1;
            String folder = folderOf(id);
            phase = 2;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Type type = AudioItem.Type.of(types[i], files[i]);
                if (type != AudioItem.Type.PLAYLIST_FILE) {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    continue;
                }
                try {
                    boolean pls = files[i].toLowerCase(java.util.Locale.US).endsWith(".pls");
                    addEntries(readPlaylistFile(folder, files[i]), pls, titles[i], descriptions[i]);
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                    break;
                }
            }
            phase = 3;
            return this;
        }

        private String readPlaylistFile(String folder, String file) throws IOException {
            InputStream in;
            HttpURLConnection connection = null;
            if (file.startsWith("http://") || file.startsWith("https://")) {
                connection = (HttpURLConnection) new URL(file).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                if (appContext == null) {
                    throw new IOException("No context to open asset " + file);
                }
                in = appContext.getAssets().open(folder.length() > 0 ? folder + "/" + file : file);
            }
            try {
                return readAll(in);
            } finally {
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Adds the stream URLs of a .pls (FileN= / TitleN=) or .m3u (#EXTINF and URL lines) text.
         * Only a .pls has key lines; every other line of an .m3u that isn't a comment is an entry.
         * An entry without its own title takes the playlist file's title.
         */
        private void addEntries(String text, boolean pls, String fileTitle, String fileDescription) {
            List<String> urls = new ArrayList<>();
            List<String> names = new ArrayList<>();
            String pendingName = null;
            for (String line : text.split("\r?\n")) {
                if (cancelled) {
                    return;
                }
                line = line.trim();
                String lower = line.toLowerCase(java.util.Locale.US);
                if (pls && lower.startsWith("file") && line.indexOf('=') > 4) {
                    String key = line.substring(4, line.indexOf('='));
                    urls.add(line.substring(line.indexOf('=') + 1).trim());
                    names.add(findPlsTitle(text, key));
                } else if (lower.startsWith("#extinf:")) {
                    pendingName = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                    urls.add(line);
                    names.add(pendingName);
                    pendingName = null;
                }
            }
            for (int i = 0; i < urls.size(); i++) {
                String name = names.get(i) != null && names.get(i).length() > 0 ? names.get(i) : fileTitle;
                items.add(new AudioItem(name, fileDescription, urls.get(i), AudioItem.Type.LIVE_STREAM));
            }
        }

        private static String findPlsTitle(String text, String key) {
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.regionMatches(true, 0, "Title" + key + "=", 0, key.length() + 6)) {
                    return line.substring(key.length() + 6).trim();
                }
            }
            return null;
        }

        /** The expanded playlist, or null when a playlist file couldn't be read or it was cancelled. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, null, playlistMode, repeatMode, ownerClass,
                    new ArrayList<>(items));
            playlist.title = title;
            playlist.author = author;
            playlist.source = source;
            playlist.description = description;
            playlist.artwork = artwork;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            return phase == 1;
        }

        public boolean isRunning() {
            return phase == 2;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * Saves a playlist as a JSON file in the app's files dir, with the time it was saved, and
     * loads it back. Setting request to STOP from another thread stops a load before it parses.
     */
    public static class FileStore {
        public enum Request { NONE, STOP }

        public volatile Request request = Request.NONE;
        /** When the loaded file was saved, in System.currentTimeMillis() terms. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;
        private volatile int phase;  // 0 new, 1 started, 2 running, 3 done
        private boolean failed;
        private boolean cancelled;

        public FileStore() {
        }

        public FileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            setContext(context);
            phase = 1;
            try {
                InputStream in = context.openFileInput(filename);
                phase = 2;
                String text;
                try {
                    text = readAll(in);
                } finally {
                    in.close();
                }
                if (request == Request.STOP) {
                    cancelled = true;
                    return;
                }
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                phase = 3;
            }
        }

        public void save(Context context, String filename) throws IOException {
            phase = 2;
            OutputStream out = null;
            try {
                JSONObject p = new JSONObject();
                p.put("id", playlist.id);
                p.put("title", playlist.title);
                p.put("author", playlist.author);
                p.put("source", playlist.source);
                p.put("description", playlist.description);
                p.put("artwork", playlist.artwork);
                p.put("advance", playlist.advance.name());
                p.put("playlistMode", playlist.playlistMode.name());
                p.put("repeatMode", playlist.repeatMode.name());
                p.put("ownerClass", playlist.ownerClass);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("url", item.url);
                    t.put("type", item.type.name());
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    tracks.put(t);
                }
                p.put("tracks", tracks);
                timestamp = System.currentTimeMillis();
                JSONObject file = new JSONObject();
                file.put("timestamp", timestamp);
                file.put("playlist", p);
                out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                out.write(file.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Can't write playlist " + filename, e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                if (out != null) {
                    out.close();
                }
                phase = 3;
            }
        }

        /** The playlist read by load(). */
        public Playlist toPlaylist(Context context) throws IOException {
            setContext(context);
            try {
                JSONObject p = json.getJSONObject("playlist");
                JSONArray tracks = p.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("title", null), t.optString("description", null),
                            t.getString("url"), AudioItem.Type.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(p.getString("id"), Advance.valueOf(p.getString("advance")),
                        PlaylistMode.valueOf(p.getString("playlistMode")),
                        RepeatMode.valueOf(p.getString("repeatMode")), p.optString("ownerClass", null), items);
                loaded.title = p.optString("title", null);
                loaded.author = p.optString("author", null);
                loaded.source = p.optString("source", null);
                loaded.description = p.optString("description", null);
                loaded.artwork = p.optString("artwork", null);
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException("Bad playlist file", e);
            }
        }

        public boolean isStarted() {
            return phase == 1;
        }

        public boolean isRunning() {
            return phase == 2;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isFailed() {
            return failed;
        }
    }
}
