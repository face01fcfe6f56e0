/*
 * Runs an Android service that keeps an AudioCacheMap from remote audio URIs to local files and
 * hands the real work to helper services. FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read whole cache files by name, and AudioCacheUpdater is asked to
 * record downloads that finished under a cache file that is no longer current. Requests arrive as
 * start intents or as direct calls from bound clients. Results come back as local broadcasts
 * caught by four inner receivers, which update item statuses, the pending-download set and the
 * active-download count, then rebroadcast them as AUDIOCACHE_* actions. Maps pass between
 * components by cache filename through the static CACHE_MAPS registry, while savingFilename and
 * loaderFilename stop a second save or load of the same name while one is in flight. The receivers
 * are registered in onCreate and must be in place before any helper reports back; onDestroy
 * removes them, saves the map if it changed and detaches its listeners.
 */
package com.ZaldaVel.insurance.Pearl99dev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ZaldaVel.insurance.Pearl99dev.AudioCacheMap.DeleteListener;
import com.ZaldaVel.insurance.Pearl99dev.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through a LocalBinder and call its public methods directly,
 * while start intents reach the same state through onStartCommand. Receiver callbacks from
 * LocalBroadcastManager run on the main thread, so they do not interleave with main-thread
 * callers.
 */
public class AudioCacheService extends Service implements StatusCallbacks {

    /**
     * Registry of cache maps keyed by cache filename. It is static, so entries outlive a single
     * service instance, such as the map onDestroy saves on the way out. putCacheMap creates it
     * lazily and it stays null until the first put, so readers check for null. A ConcurrentHashMap
     * lets it be read from other threads while this service writes to it.
     */
    private static Map<String,AudioCacheMap> CACHE_MAPS;

    private static final String PACKAGE_NAME = "com.ZaldaVel.insurance.Pearl99dev";

    /**
     * Results this service reports, sent through LocalBroadcastManager and so seen only by
     * receivers registered with it in the same process. Every one of these intents carries
     * CATEGORY_DEFAULT, so a listener's IntentFilter has to list that category too or the intent
     * will not match.
     */
    public static final String AUDIOCACHE_CACHE_SAVED_ACTION = PACKAGE_NAME + ".AudioCache.broadcast.SAVED";
    public static final String AUDIOCACHE_CACHE_LOADED_ACTION = PACKAGE_NAME + ".AudioCache.broadcast.LOADED";
    public static final String AUDIOCACHE_DOWNLOADED_ACTION = PACKAGE_NAME + ".AudioCache.broadcast.DOWNLOADED";
    public static final String AUDIOCACHE_CANCELLED_ACTION = PACKAGE_NAME + ".AudioCache.broadcast.CANCELLED";
    public static final String AUDIOCACHE_DOWNLOADING_ACTION = PACKAGE_NAME + ".AudioCache.broadcast.DOWNLOADING";
    public static final String AUDIOCACHE_ERROR_ACTION = PACKAGE_NAME + ".AudioCache.broadcast.ERROR";
    public static final String AUDIOCACHE_DELETED_ACTION = PACKAGE_NAME + ".AudioCache.broadcast.DELETED";
    public static final String AUDIOCACHE_ALREADY_IN_CACHE_ACTION = PACKAGE_NAME + ".AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String AUDIOCACHE_STATUS_CHANGE_ACTION = PACKAGE_NAME + ".AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Start actions dispatched by onStartCommand; the EXTRA_* keys below carry their arguments.
     * ACTION_START has an empty branch, so it only brings the service up.
     */
    public static final String ACTION_START = PACKAGE_NAME + ".AudioCache.action.START";
    public static final String ACTION_SET_ITEM = PACKAGE_NAME + ".AudioCache.action.SET_ITEM";
    public static final String ACTION_DELETE = PACKAGE_NAME + ".AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD = PACKAGE_NAME + ".AudioCache.action.DOWNLOAD";
    public static final String ACTION_SAVE_CACHE = PACKAGE_NAME + ".AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = PACKAGE_NAME + ".AudioCache.action.LOAD_CACHE";
    public static final String EXTRA_FILENAME = PACKAGE_NAME + ".extra.FILENAME"; // For Intent ACTION_*_CACHE
    public static final String EXTRA_FROM_URI = PACKAGE_NAME + ".extra.FROM_URI"; // For Intent ACTION_DOWNLOAD or ACTION_DELETE
    public static final String EXTRA_TO_PATH = PACKAGE_NAME + ".extra.TO_PATH"; // For Intent in ALREADY_IN_CACHE_ACTION Broadcast
    public static final String EXTRA_OVERWRITE = PACKAGE_NAME + ".extra.OVERWRITE"; // For Intent ACTION_DOWNLOAD
    public static final String EXTRA_AUTOPLAY = PACKAGE_NAME + ".extra.AUTOPLAY"; // For Intent ACTION_DOWNLOAD
    public static final String EXTRA_AUTOPLAY_INTENT = PACKAGE_NAME + ".extra.AUTOPLAY_INTENT"; // For Intent ACTION_DOWNLOAD
    public static final String EXTRA_ONLY_IF_CHANGED = PACKAGE_NAME + ".extra.ONLY_IF_CHANGED"; // For Intent ACTION_SAVE_CACHE

    /**
     * Extra keys private to the exchange with the helper services: written on the intents this
     * service starts them with and read back from the broadcasts they send.
     */
    private static final String EXTRA_STATUS = PACKAGE_NAME + ".extra.STATUS";
    private static final String EXTRA_FILE = PACKAGE_NAME + ".extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = PACKAGE_NAME + ".extra.TIMESTAMP";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PACKAGE_NAME + ".extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ACCEPT_HEADER = PACKAGE_NAME + ".extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE_NAME + ".extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_MERGE_AND_DELETE = PACKAGE_NAME + ".extra.MERGE_AND_DELETE";
    private static final String EXTRA_KEY = PACKAGE_NAME + ".extra.KEY";
    private static final String EXTRA_PATH = PACKAGE_NAME + ".extra.PATH";
    private static final String EXTRA_PROGRESS_BYTES = PACKAGE_NAME + ".extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PACKAGE_NAME + ".extra.TOTAL_BYTES";

    /**
     * Broadcast actions the helpers send and the receivers registered in onCreate listen for.
     * DOWNLOADER_ACTION_CANCEL and UPDATER_ACTION_SET_DOWNLOADED go the other way, as start
     * actions sent to FileDownloader and AudioCacheUpdater.
     */
    private static final String DOWNLOADER_DOWNLOADED_ACTION = PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING_ACTION = PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS_ACTION = PACKAGE_NAME + ".FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED_ACTION = PACKAGE_NAME + ".FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR_ACTION = PACKAGE_NAME + ".FileDownloader.broadcast.ERROR";
    private static final String DOWNLOADER_ACTION_CANCEL = PACKAGE_NAME + ".FileDownloader.action.CANCEL";

    private static final String SAVER_SAVED_ACTION = PACKAGE_NAME + ".AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED_ACTION = PACKAGE_NAME + ".AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR_ACTION = PACKAGE_NAME + ".AudioCacheSaver.broadcast.ERROR";

    private static final String LOADER_LOADED_ACTION = PACKAGE_NAME + ".AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND_ACTION = PACKAGE_NAME + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED_ACTION = PACKAGE_NAME + ".AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR_ACTION = PACKAGE_NAME + ".AudioCacheLoader.broadcast.ERROR";

    private static final String UPDATER_SAVED_ACTION = PACKAGE_NAME + ".AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED_ACTION = PACKAGE_NAME + ".AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR_ACTION = PACKAGE_NAME + ".AudioCacheUpdater.broadcast.ERROR";
    private static final String UPDATER_ACTION_SET_DOWNLOADED = PACKAGE_NAME + ".AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Used both for the channel created in onCreate on API 26 and up and for the notification
     * builder, so the two must stay equal or download notifications go to a missing channel.
     */
    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Preferences file holding one boolean per cache file that a merge found missing or already
     * merged away. The key is PREF_KEY plus the filename, for example notfound_old.cache for a
     * file named old.cache.
     */
    private static final String PREF_NAME = "AudioCacheService";
    private static final String PREF_KEY = "notfound_";

    /**
     * Each receiver field is null until onCreate registers it and is set back to null in
     * onDestroy, so registration happens at most once per instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file a save is in flight for, or empty when none. startSave skips a
     * request for the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Same role for loads: set by startLoad, matched by the loader receiver's cancel and error
     * branches, and cleared when a load finishes, is cancelled or fails.
     */
    private String loaderFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Assigned in onCreate; every broadcast in this class goes through it, so nothing may
     * broadcast before onCreate runs.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file the current map belongs to. It is empty until switchTo picks one;
     * after that, saveIfChanged and the EXTRA_AUDIO_CACHE_FILENAME of each download use it.
     */
    private String currentFilename = "";
    /**
     * A load to start once the current save settles. The saver receiver branches start it after
     * any outcome of the matching save, and startLoad clears it when it starts the same name
     * itself.
     */
    private String pendingFilename = "";
    /**
     * lastChangeTime is stamped by the status listener and by merges and loads; lastSaveTime is
     * stamped on each matching SAVED result. hasChanges compares the two.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URIs with a download outstanding. The set is created on first use and reset to null whenever
     * it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional extra listener; statusChangeListener forwards each change to it after broadcasting,
     * when it is non-null.
     */
    private StatusListener statusCallback;
    private NotificationManager notificationManager;
    /**
     * One builder is kept for the life of the service, so the text and progress set for one
     * download persist into the next notification until overwritten.
     */
    private Builder notificationBuilder;
    /**
     * Downloads handed to FileDownloader and not yet finished, cancelled or failed. Terminal
     * events lower it, clamped at zero, and the step that reaches zero saves changes and leaves
     * the foreground.
     */
    private int activeDownloads;

    /**
     * Reports deletions made inside the map. Success broadcasts DELETED with the uri and file;
     * failure broadcasts ERROR with a formatted message naming the file.
     */
    private DeleteListener deleteListener = new DeleteListener() {
        @Override
        public final void onDeleted(String uri, String file, boolean success) {
            if (success) {
                broadcastDeleted(uri, file);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    /**
     * Declared after deleteListener because field initializers run in textual order; placed above
     * it, this map would be built with a null listener. onCreate may still replace it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Attached to the current map. Each change stamps lastChangeTime, which makes hasChanges true
     * until the next SAVED result, and then broadcasts STATUS_CHANGE.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(AUDIOCACHE_STATUS_CHANGE_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The enum name is sent, so receivers can turn it back into a CacheStatus with
            // valueOf.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, uri);

            localBroadcastManager.sendBroadcast(intent);

            if (statusCallback != null) {
                statusCallback.onStatusChanged(uri, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager and the network checker's context are set before any request can
        // run, because startDownload relies on both.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(this);
        // A static field, so every AudioCacheMap sees the same directory under the app's private
        // files area. It is reset each time a service instance is created.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from API 26. This one has low importance, is hidden on the
        // lock screen and has no badge, lights or vibration, so download progress stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces a missing map or the EMPTY instance, so the listener assignment below never
        // writes into EMPTY.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // From here on, status changes the map reports reach statusChangeListener.
        cacheMap.statusListener = statusChangeListener;

        // Each filter also names CATEGORY_DEFAULT. An IntentFilter that lists a category still
        // matches intents with no categories, so helper broadcasts match either way.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED_ACTION);
            filter.addAction(DOWNLOADER_DOWNLOADING_ACTION);
            filter.addAction(DOWNLOADER_PROGRESS_ACTION);
            filter.addAction(DOWNLOADER_CANCELLED_ACTION);
            filter.addAction(DOWNLOADER_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_SAVED_ACTION);
            filter.addAction(SAVER_CANCELLED_ACTION);
            filter.addAction(SAVER_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // An empty name marks that no save is in flight.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_LOADED_ACTION);
            filter.addAction(LOADER_FILE_NOT_FOUND_ACTION);
            filter.addAction(LOADER_CANCELLED_ACTION);
            filter.addAction(LOADER_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFilename = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_SAVED_ACTION);
            filter.addAction(UPDATER_CANCELLED_ACTION);
            filter.addAction(UPDATER_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; the download and delete branches forward to the same methods
        // that bound clients call.
        String action = intent.getAction();
        if(action.equals(ACTION_START)) {

        } else if(action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing EXTRA_FILENAME falls back to the current cache file. If that is
            // empty too, requestSave and startLoad do nothing.
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED true and no change since the last SAVED result, no save
            // starts; without the flag the save is unconditional.
            if(!onlyIfChanged || hasChanges()) {
                requestSave(filename);
            }
        } else if(action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            startLoad(filename);
        } else if(action.equals(ACTION_SET_ITEM)) {

        } else if(action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The PendingIntent travels to FileDownloader and back, and the downloader receiver
            // sends it once the file arrives.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteFromCache(fromUri);
        }

        // START_NOT_STICKY means that if the process is killed, the service is not restarted until
        // another start intent arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Called at the end of downloads and in onDestroy; an empty currentFilename makes startSave a
     * no-op.
     */
    private void saveIfChanged() {
        if(hasChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Unlike saveIfChanged, this does not consult hasChanges.
     */
    private void requestSave(String filename) {
        // If cache map is being saved to this file, ignore any new requests to save
        if(filename != null && filename.length() > 0) {
            startSave(filename, cacheMap);
        }
    }

    // Note: Sometimes at exit
    private void startSave(String filename, AudioCacheMap cacheMap) {
        // Rejects empty names and null maps. If a save for another name is running, savingFilename
        // moves to the new name, so the saver receiver then ignores the older save's result. For
        // example, saving a and then b leaves a's SAVED broadcast unmatched.
        if(filename != null && filename.length() > 0 && cacheMap != null) {
            if(!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the filename; the map itself is first registered in
                // CACHE_MAPS under that name.
                putCacheMap(filename, cacheMap);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                // On API 26 and up, startForegroundService lets the saver start while the app is
                // in the background, and obliges that service to call startForeground soon after.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Guarded by loaderFilename the same way startSave is guarded by savingFilename. Results
     * arrive in AudioCacheLoaderReceiver.
     */
    final void startLoad(String filename) {
        if(filename != null && filename.length() > 0) {
            if(!filename.equals(loaderFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loaderFilename = filename;
                startService(intent);

                // A pending load of this same name is now running, so the save receivers must not
                // start it a second time.
                if(filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * A null map removes the entry; an empty or null filename is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap acmap) {
        if(filename != null && filename.length() > 0) {
            if(CACHE_MAPS == null) {
                CACHE_MAPS = new ConcurrentHashMap<>();
            }
            if(CACHE_MAPS != null) {
                if(acmap != null) {
                    CACHE_MAPS.put(filename, acmap);
                } else {
                    CACHE_MAPS.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the first put, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap acmap = null;
        if(filename != null && filename.length() > 0) {
            if(CACHE_MAPS != null) {
                acmap = CACHE_MAPS.get(filename);
            }
        }
        return acmap;
    }

    /**
     * Asks AudioCacheLoader to read another cache file so its entries can be merged into the
     * current map and the file deleted; the LOADED branch with the merge flag finishes the job.
     * filename must be non-null. Files marked not found in preferences are skipped, and so is the
     * current file.
     */
    public final void mergeAndDelete(String filename) {
        if(filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                if(settings != null) {
                    // Defaults to false, so a file that was never marked is tried.
                    notFound = settings.getBoolean(PREF_KEY + filename, false);
                }
            }

            if(!notFound) {
                if(!filename.equals(currentFilename)) { // Cannot merge into current cache map
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    // loaderFilename is not set, so this load neither blocks nor is blocked by
                    // startLoad; its results are told apart by EXTRA_MERGE_AND_DELETE.
                    startService(intent);
                }
            }
        }
    }

    /**
     * With no map stored for filename, a fresh empty map (with mergeOld, the current one) becomes
     * current, is registered under the name, and a load is requested. The later LOADED result calls back here with mergeOld true.
     * With a stored map, listeners are attached again because onDestroy clears them on the map it
     * leaves behind.
     */
    private void switchCache(String filename, boolean mergeOld) {
        AudioCacheMap acmap = getCacheMap(filename);
        if(acmap == null) {
            if(!mergeOld || cacheMap == null) {
                cacheMap = new AudioCacheMap(deleteListener);
            }
            cacheMap.statusListener = statusChangeListener;
            putCacheMap(filename, cacheMap);
            startLoad(filename);
        } else {
            acmap.deleteListener = deleteListener;
            acmap.statusListener = statusChangeListener;
            // The identity check keeps a map from being merged into itself, which is the case when
            // the LOADED callback finds the map this method registered earlier still in
            // CACHE_MAPS.
            if(mergeOld && cacheMap != null && acmap != cacheMap) {
                acmap.merge(cacheMap);
            }
            cacheMap = acmap;
        }
        // Set in both branches after the map is chosen, so loader and downloader results for this
        // name are treated as current from now on.
        currentFilename = filename;
    }

    /**
     * filename must be non-null; an empty name or the current name changes nothing. Example: with
     * current file a, switchTo(b) registers the map under a, requests its save, then
     * switchCache(b, false) adopts the map registered under b or starts an empty one and requests
     * b's load.
     */
    public final void switchTo(String filename) {
        if(filename.length() > 0) {
            if(cacheMap != null) {
                if(filename.equals(currentFilename)) {
                    return;
                } else {
                    if(currentFilename != null && currentFilename.length() > 0) {
                        putCacheMap(currentFilename, cacheMap);
                        requestSave(currentFilename);
                    } else {
                        // No cache file yet: keep the current entries in the new cache map
                        switchCache(filename, true);
                        return;
                    }
                }
            }

            // Also reached when cacheMap is null, as after onDestroy; a stored map or a new empty
            // one then becomes current.
            switchCache(filename, false);
        }
    }

    /**
     * Example: a status change at 1000 ms and a SAVED result at 900 ms give true; a later SAVED at
     * 1200 ms gives false until the next change. Both start at zero, so an instance with no
     * changes reports false.
     */
    private boolean hasChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Adding a uri twice keeps one entry.
     */
    private void markPending(String uri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * False for a null uri, before any download, or after the set has been reset to null.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * No overwrite and no autoplay, so an existing cached file is reported instead of downloaded
     * again.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built lazily on the application context. It is ongoing and only-alert-once, so repeated
     * progress updates on the same id do not sound or vibrate again.
     */
    private Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the uri is already pending, already cached on disk, or handed to
     * FileDownloader. Returns false for a null or empty uri, a null map, or no network. Only a
     * download handed to FileDownloader counts as active and brings the service to the
     * foreground, and only the terminal events in the receivers lower the count.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean started = false;

        // A uri already in flight reports success without a second request or a second increment
        // of activeDownloads.
        if(isPending(fromUri)) {
            started = true;
        } else {
            if (cacheMap != null) {
                if (fromUri != null && fromUri.length() > 0) {
                    boolean alreadyInCache = false;
                    // A cached entry counts only if its file still exists; a mapped path whose
                    // file is gone falls through to a fresh download. overwrite skips this check.
                    if (!overwrite && cacheMap.hasFile(fromUri)) {
                        String toPath = cacheMap.getFilePath(fromUri);
                        if (new File(toPath).exists()) {
                            cacheMap.setStatus(fromUri, CacheStatus.READY);
                            Intent intent = new Intent();
                            intent.setAction(AUDIOCACHE_ALREADY_IN_CACHE_ACTION);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra(EXTRA_FROM_URI, fromUri);
                            intent.putExtra(EXTRA_TO_PATH, toPath);
                            localBroadcastManager.sendBroadcast(intent);
                            alreadyInCache = true;
                            started = true;
                        }
                    }
                    if (!alreadyInCache) {
                        // Without a network, nothing changes and false is returned, so callers can
                        // tell the request did not start.
                        if (NetworkChecker.isAvailable()) {
                            // QUEUED is set before the hand-off so status listeners see the
                            // request at once; DOWNLOADING follows when FileDownloader reports
                            // back.
                            cacheMap.setStatus(fromUri, CacheStatus.QUEUED);

                            File cacheDir = new File(cacheMap.getDirectory());
                            // mkdirs returns false when the directory already exists; the result
                            // is not needed.
                            cacheDir.mkdirs();
                            // The filename is stored for the uri before getFilePath reads it back
                            // below, so these two calls must stay in this order.
                            String cacheFilename = cacheMap.createFilename(fromUri);
                            cacheMap.setFilename(fromUri, cacheFilename);
                            Intent intent = new Intent(this, FileDownloader.class);
                            intent.putExtra(EXTRA_FROM_URI, fromUri);
                            intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                            // The current cache filename goes with the download so the receiver
                            // can tell whether a result belongs to the map that was current when
                            // the download began.
                            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                            if (autoplayIntent != null) {
                                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                            }

                            // The overwrite parameter only decides whether the cache check above
                            // is skipped; the downloader itself is sent false.
                            intent.putExtra(EXTRA_OVERWRITE, false);

                            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                            unacceptableMimeTypes.add("text/html");
                            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

                            // The content text is cleared because the shared builder may still
                            // show the previous download's filename.
                            Notification notification = getNotificationBuilder()
                                    .setContentText("")
                                    .build();

                            // Counted before startForeground; the terminal events for this uri
                            // lower the count again. Every download reuses the same notification
                            // id, so the progress updates in the receiver replace this
                            // notification.
                            activeDownloads++;
                            startForeground(R.id.audio_download_notification, notification);

                            startService(intent);
                            started = true;
                            // Marked after the hand-off; the terminal receiver branches use the
                            // pending mark to decide whether to lower activeDownloads.
                            markPending(fromUri);
                        }
                    }
                }
            }
        }

        return started;
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items and does not change the status itself; the
     * CANCELLED broadcast from FileDownloader sets it and lowers the count.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                CacheStatus status = cacheMap.getStatus(uri);
                if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                    final Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever the uri has a mapped file, before any deletion result is known.
     * Returns false for an empty uri, a uri with no file, a null map or no network.
     */
    public final boolean deleteFromCache(final String fromUri) {
        if(cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable()) {
                if (cacheMap.hasFile(fromUri)) {
                    final String file = cacheMap.getFilePath(fromUri);
                    if(file != null && file.length() > 0) {
                        if(new File(file).exists()) {
                            new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean success) {
                                    // cacheMap is read when the callback runs, so after a switchTo
                                    // the update lands in whichever map is current then.
                                    if(success) {
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheStatus.READY);
                                        broadcastDeleted(fromUri, file);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, file));
                                    }
                                }
                            }).execute(file);
                        } else {
                            // With the file already gone, the entry is reset at once and no
                            // DELETED broadcast is sent.
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * After onDestroy the map is null, so these accessors return empty values instead of throwing.
     */
    public final CacheItem getCacheItem(String key) {
        if(cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    public final boolean hasFile(String key) {
        if(cacheMap != null) {
            return cacheMap.hasFile(key);
        }
        return false;
    }

    public final void setAutoplay(String key, boolean autoplay) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(key, autoplay);
        }
    }

    public final void setProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }

    public final String getFilePath(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(key);
        }
        return "";
    }

    /**
     * Receivers are removed first, so no late helper result reaches a service that is going away.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before saveIfChanged keeps an in-flight save of the same
            // name from suppressing this final one.
            savingFilename = "";
        }

        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }

        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The exit save registers the map in CACHE_MAPS, which outlives this instance; its SAVED
        // result goes unheard because the saver receiver is already gone.
        saveIfChanged();
        if(cacheMap != null) {
            // Detached so that the map left in the static registry holds no reference to this
            // service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // With the map null, the public accessors fall back to empty results.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind, each wrapping this same instance.
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind instead of onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    /**
     * Each branch needs a non-empty uri and acts when the result is for the current cache file or
     * names a uri the current map holds.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // False for a missing name, so results without one count as current only through
            // hasItem.
            boolean currentCache = (cacheFilename != null && cacheFilename.equals(currentFilename));

            if (DOWNLOADER_DOWNLOADING_ACTION.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if(currentCache || cacheMap.hasItem(uri)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(uri, CacheStatus.DOWNLOADING);
                        // Marking the uri here as well makes the terminal branches treat it as
                        // this service's download.
                        markPending(uri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(AUDIOCACHE_DOWNLOADING_ACTION);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, uri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, filePath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if (DOWNLOADER_DOWNLOADED_ACTION.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if(currentCache || cacheMap.hasItem(uri)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setStatus(uri, CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if(autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if(autoplayIntent != null) {
                                try {
                                    // Sends the caller's PendingIntent once the file is on disk.
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException e) {
                                    // The autoplay intent was cancelled; ignore
                                }
                            }
                        }

                        // Computed before the uri leaves pendingDownloads, because isPending turns
                        // false after the removal.
                        boolean decrement = (currentCache || isPending(uri));
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, filePath);
                        if(decrement) {
                            activeDownloads--;
                            // Example: two downloads give a count of 2. The first DOWNLOADED
                            // leaves 1 and the notification stays; the second reaches 0, saves if
                            // changed and removes the notification. Clamping keeps the count from
                            // going negative.
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above did, since the uri may also be in the current
                    // map. Example: a download started under cache a finishes after switchTo(b),
                    // and b holds the uri; b is updated above and AudioCacheUpdater is asked to
                    // record the download in a.
                    if (!currentCache) {
                        // The download belongs to another cache file; let AudioCacheUpdater record it there
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        if(cacheFilename != null && cacheFilename.length() > 0 && uri != null && uri.length() > 0 && filePath != null && filePath.length() > 0) {
                            Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All incoming extras are copied, autoplay included, before the
                                // filename, key and path are set explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
                            updaterIntent.putExtra(EXTRA_KEY, uri);
                            updaterIntent.putExtra(EXTRA_PATH, filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if (DOWNLOADER_PROGRESS_ACTION.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (currentCache || cacheMap.hasItem(uri)) {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);

                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Shows the last path segment: /x/audio_cache/y.mp3 gives y.mp3. A path
                        // with neither separator is shown whole, and a null path as empty.
                        String filename = "";
                        if (filePath != null) {
                            filename = filePath;
                            int pos = filePath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filePath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filename = filePath.substring(pos + 1);
                            }
                        }

                        // Byte counts are narrowed to int for the progress bar, so values above
                        // 2147483647 wrap.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as the foreground notification, so this updates it in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if (DOWNLOADER_CANCELLED_ACTION.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if(uri != null && uri.length() > 0) {
                    if(currentCache || cacheMap.hasItem(uri)) {
                        // CANCELLED is set for any matching item; the count is lowered only for
                        // current-cache or pending downloads.
                        cacheMap.setStatus(uri, CacheStatus.CANCELLED);
                        if(currentCache || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if (DOWNLOADER_ERROR_ACTION.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if(uri != null && uri.length() > 0) {
                    if(currentCache || cacheMap.hasItem(uri)) {
                        // ERROR is set and a message broadcast, then the same pending and count
                        // bookkeeping as for a cancel follows.
                        cacheMap.setStatus(uri, CacheStatus.ERROR);

                        // As in broadcastErrorMessage, the message travels in EXTRA_ERROR_MESSAGE
                        // and the uri in EXTRA_FILE.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if(errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(AUDIOCACHE_ERROR_ACTION);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            errorIntent.putExtra(EXTRA_FILE, uri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            // Without a message, the generic error carries an empty EXTRA_FILE.
                            broadcastError();
                        }

                        if(currentCache || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits LOADED results by EXTRA_MERGE_AND_DELETE: merge loads fold another cache file into
     * the current map, and plain loads are applied only if their file is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_LOADED_ACTION.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if(mergeAndDelete) {
                        boolean merged = false;
                        // Merging requires a map registered under the loaded name, and that name
                        // must not be the current file. If no such map is found, nothing changes
                        // and no LOADED is broadcast.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap acmap = getCacheMap(filename);
                            if (acmap != null) {
                                acmap.deleteListener = deleteListener;
                                acmap.statusListener = statusChangeListener;
                                // The current map's entries go into the loaded map, which then
                                // becomes current and is registered under the current name,
                                // replacing the old entry there.
                                if (acmap != cacheMap && cacheMap != null)
                                    acmap.merge(cacheMap);
                                cacheMap = acmap;
                                putCacheMap(currentFilename, cacheMap);

                                // The merged file in the app's files directory is deleted
                                // asynchronously, and the callback ignores the outcome.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                            // Nothing to do once the merged file is deleted
                                        }
                                    }).execute(path);
                                }
                                // Marked and unregistered so later mergeAndDelete calls skip the
                                // file and no stale map remains under its name.
                                markNotFound(AudioCacheService.this, filename);
                                if(CACHE_MAPS != null) {
                                    CACHE_MAPS.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if(merged) {
                            // Stamping the change makes the next saveIfChanged write the merged
                            // map under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for a file that is no longer current is dropped here.
                        if (filename.equals(currentFilename)) {
                            // Adopts the map registered under the name, merging into it the map
                            // built since switchTo when the two differ.
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loaderFilename = "";
                        }
                    }
                }
            } else if (LOADER_CANCELLED_ACTION.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in flight is reported; results for other names are dropped.
                if(filename != null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            } else if (LOADER_FILE_NOT_FOUND_ACTION.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing merge source is marked so mergeAndDelete does not ask for it again; a
                // normal missing file becomes a generic error.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            } else if (LOADER_ERROR_ACTION.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Merge failures are silent.
                if(!mergeAndDelete) {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads that finished under a cache file other
     * than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_SAVED_ACTION.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if(uri != null && uri.length() > 0) {
                    String filePath = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay intent was cancelled; ignore
                            }
                        }
                    }

                    // A pending uri is cleared, reported and counted down; otherwise it is only
                    // reported. The cancel and error branches below do the bookkeeping only, with
                    // no broadcast.
                    if(isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, filePath);
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, filePath);
                    }
                }
            } else if (UPDATER_CANCELLED_ACTION.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if(uri != null && uri.length() > 0) {
                    if(isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (UPDATER_ERROR_ACTION.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if(uri != null && uri.length() > 0) {
                    if(isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each branch acts only for the save in flight, clears savingFilename and then starts any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_SAVED_ACTION.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime moves only on success, so after a cancel or error hasChanges
                    // stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(AUDIOCACHE_CACHE_SAVED_ACTION);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        // Cleared again here in case startLoad skipped the name because a load of
                        // it was already running.
                        pendingFilename = "";
                    }
                }
            } else if (SAVER_CANCELLED_ACTION.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if (SAVER_ERROR_ACTION.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    // For listening to data loading/downloading
    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_DOWNLOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_CACHE_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_CANCELLED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_DELETED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty EXTRA_FILE and no message, so listeners get no file or text to show.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, this time with the message and the uri or path in EXTRA_FILE.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null or empty names are ignored. apply updates the in-memory preferences at once and writes
     * to disk in the background, so mergeAndDelete sees the mark immediately.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_KEY + filename, true);
                    editor.apply();
                }
            }
        }
    }
}
