package com.ZaldaVel.insurance.Pearl99dev;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The download cache's entries, keyed by the track's url. The service, the screens' sync task
 * and the saver, loader and updater threads all use a map, so every access holds its lock; the
 * listeners are called outside of it. Saved as a JSON object of entries
 * {"fileName", "status", "downloaded", "progress"} under their urls.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String uri, String file, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The folder of the downloaded files, in the app's storage; set by AudioCacheService.onCreate.
     */
    static String directory = "";

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Folds the other map's entries in; they replace this map's, except that an entry with a
     * downloaded file is not replaced by one without.
     */
    public final void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                if (item == null || !item.downloaded || entry.getValue().downloaded) {
                    items.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
    }

    public final synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the entry is downloaded to a named file.
     */
    public final synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    /**
     * A copy of the entry, so a reader keeps the values it fetched; CacheItem.empty() if there is
     * none.
     */
    public final synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public final synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Tells statusListener when the status changes.
     */
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Clearing the flag deletes the entry's file if it is still there, and tells deleteListener.
     */
    public final void setDownloaded(String key, boolean downloaded) {
        String file = null;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.downloaded = downloaded;
            if (!downloaded && item.fileName.length() > 0 && new File(getFilePath(key)).exists()) {
                file = getFilePath(key);
            }
        }
        if (file != null) {
            boolean success = new File(file).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(key, file, success);
            }
        }
    }

    public final synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public final synchronized void setFilename(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * A name for the url's file: a hash of the url, which keeps apart files of the same name
     * from different places, and the name the url gives.
     */
    public final String createFilename(String uri) {
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    /**
     * The path of the entry's file; for a key that is no entry, the path of the file of that name.
     */
    public final synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return new File(getDirectory(), item != null ? item.fileName : key).getAbsolutePath();
    }

    public final String getDirectory() {
        return directory;
    }

    final synchronized void save(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject itemJson = new JSONObject();
                itemJson.put("fileName", item.fileName);
                itemJson.put("status", item.status.name());
                itemJson.put("downloaded", item.downloaded);
                itemJson.put("progress", item.progress);
                json.put(entry.getKey(), itemJson);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    static AudioCacheMap load(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject itemJson = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.fileName = itemJson.getString("fileName");
                item.status = CacheItem.CacheStatus.valueOf(itemJson.getString("status"));
                item.downloaded = itemJson.getBoolean("downloaded");
                item.progress = itemJson.getInt("progress");
                cacheMap.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return cacheMap;
    }
}
