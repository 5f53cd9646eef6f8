/*
 * A bound and started Android service that keeps an in-memory map of cached audio items for one
 * named cache file at a time. It hands downloading, saving, loading and updating to helper
 * services and reports every outcome as a local broadcast. Work arrives as action intents through
 * onStartCommand or as direct calls from clients bound through LocalBinder. Helper services answer
 * with local broadcasts caught by four inner receivers registered in onCreate; these update the
 * map, the pending-download set, the foreground count and the name fields of the running save and
 * load. Unsaved changes are tracked by comparing timestamps, and the service leaves the foreground
 * once every download it started has ended.
 */
package com.britero.HolaComoEstas;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.britero.HolaComoEstas.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance serves all callers. cacheMap is the map for currentFilename. loadingFilename and
 * savingFilename each name at most one running job, and an empty string means none.
 */
public class AudioCacheService extends Service implements CacheLoadTask {
    /**
     * Actions read by onStartCommand; START and SET_ITEM do nothing there beyond starting the
     * service.
     */
    public static final String
            ACTION_START = "com.britero.HolaComoEstas.AudioCache.action.START",
            ACTION_DOWNLOAD = "com.britero.HolaComoEstas.AudioCache.action.DOWNLOAD",
            ACTION_DELETE = "com.britero.HolaComoEstas.AudioCache.action.DELETE",
            ACTION_SAVE_CACHE = "com.britero.HolaComoEstas.AudioCache.action.SAVE_CACHE",
            ACTION_LOAD_CACHE = "com.britero.HolaComoEstas.AudioCache.action.LOAD_CACHE",
            ACTION_SET_ITEM = "com.britero.HolaComoEstas.AudioCache.action.SET_ITEM";

    /**
     * Extra keys shared with the helper services and with broadcast listeners; FROM_URI, TO_PATH
     * and the autoplay extras travel both to the helpers and back in their results.
     */
    public static final String
            EXTRA_FROM_URI = "com.britero.HolaComoEstas.extra.FROM_URI",
            EXTRA_TO_PATH = "com.britero.HolaComoEstas.extra.TO_PATH",
            EXTRA_STATUS = "com.britero.HolaComoEstas.extra.STATUS",
            EXTRA_FILE = "com.britero.HolaComoEstas.extra.FILE",
            EXTRA_FILENAME = "com.britero.HolaComoEstas.extra.FILENAME",
            EXTRA_MERGE_AND_DELETE = "com.britero.HolaComoEstas.extra.MERGE_AND_DELETE",
            EXTRA_ERROR_MESSAGE = "com.britero.HolaComoEstas.extra.ERROR_MESSAGE",
            EXTRA_ONLY_IF_CHANGED = "com.britero.HolaComoEstas.extra.ONLY_IF_CHANGED",
            EXTRA_OVERWRITE = "com.britero.HolaComoEstas.extra.OVERWRITE",
            EXTRA_ACCEPT_HEADER = "com.britero.HolaComoEstas.extra.ACCEPT_HEADER",
            EXTRA_UNACCEPTABLE_MIME_TYPES = "com.britero.HolaComoEstas.extra.UNACCEPTABLE_MIME_TYPES",
            EXTRA_AUDIO_CACHE_FILENAME = "com.britero.HolaComoEstas.extra.AUDIO_CACHE_FILENAME",
            EXTRA_AUTOPLAY = "com.britero.HolaComoEstas.extra.AUTOPLAY",
            EXTRA_AUTOPLAY_INTENT = "com.britero.HolaComoEstas.extra.AUTOPLAY_INTENT",
            EXTRA_TIMESTAMP = "com.britero.HolaComoEstas.extra.TIMESTAMP";
    /**
     * Actions of the local broadcasts this service sends through broadcastManager; each carries
     * CATEGORY_DEFAULT, so listeners must register with LocalBroadcastManager and accept that
     * category.
     */
    public static final String
            BROADCAST_DOWNLOADED = "com.britero.HolaComoEstas.AudioCache.broadcast.DOWNLOADED",
            BROADCAST_DOWNLOADING = "com.britero.HolaComoEstas.AudioCache.broadcast.DOWNLOADING",
            BROADCAST_STATUS_CHANGE = "com.britero.HolaComoEstas.AudioCache.broadcast.STATUS_CHANGE",
            BROADCAST_SAVED = "com.britero.HolaComoEstas.AudioCache.broadcast.SAVED",
            BROADCAST_LOADED = "com.britero.HolaComoEstas.AudioCache.broadcast.LOADED",
            BROADCAST_ERROR = "com.britero.HolaComoEstas.AudioCache.broadcast.ERROR",
            BROADCAST_DELETED = "com.britero.HolaComoEstas.AudioCache.broadcast.DELETED",
            BROADCAST_CANCELLED = "com.britero.HolaComoEstas.AudioCache.broadcast.CANCELLED",
            BROADCAST_ALREADY_IN_CACHE = "com.britero.HolaComoEstas.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    private static final int MAX_CACHE_SIZE = 1024;
    static int getMaxCacheSize() { return MAX_CACHE_SIZE; }
    /**
     * One id for both startForeground and the progress updates, so progress replaces the
     * foreground notification instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = R.id.audio_download_notification;
    /**
     * Registry of maps by cache file name, created on the first putCacheMap. It is static so code
     * outside the instance can reach it through getCacheMap; startSaver stores a map here before
     * starting the saver, whose intent carries only the file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private CacheLoadTask.StatusListener listener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Keys of downloads started or reported as downloading and not yet ended; null rather than
     * empty, so every reader checks for null and addPendingDownload re-creates it.
     */
    private Set<String> pendingDownloads;
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file that cacheMap belongs to; it is the default for the save and load
     * actions and is sent with each download so results can be matched to their file.
     */
    String currentFilename = "";
    /**
     * Name of the load in flight, or empty; startLoader ignores a second request for the same
     * name, and the loader receiver drops results for other names.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, or empty; startSaver ignores a second request for the same name,
     * and the saver receiver drops results for other names.
     */
    private String savingFilename;
    /**
     * A name whose load waits for the running save; each save outcome starts its load and clears
     * it, and startLoader clears it when that name is loaded.
     */
    private String pendingFilename = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of startForeground calls not yet matched by an ended download; when it drops to zero
     * the service saves if needed and leaves the foreground.
     */
    private int foregroundCount;
    /**
     * Time of the last item status change or applied load; hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastActivityTime;
    private long lastSaveTime;
    /**
     * When the running save started; changes after it may be missing from the file it writes.
     */
    private long saveStartTime;

    /**
     * The count goes up before each call; since every call uses NOTIFICATION_ID, repeated calls
     * update one notification while each still needs its own matching decrement.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * A null cache removes the entry, and a null or empty name is ignored. The map is a
     * ConcurrentHashMap, so entries may be read from other threads.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (cache != null) cacheMaps.put(filename, cache);
                else cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map is stored, or when no map is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) return cacheMaps.get(filename);
        else return null;
    }

    /**
     * Writes the boolean "notfound_" + filename as true into the private preferences file
     * "AudioCacheService", so "old" becomes key "notfound_old"; apply commits in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Given to every map this service uses or adopts; a successful deletion becomes a DELETED
     * broadcast, and a failure becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String filePath, boolean success) {
            if (success) broadcastDeleted(key, filePath);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Built by the field initializer before onCreate runs; onCreate replaces it only if it is null
     * or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
    
    /**
     * Each item status change records activity, which makes hasUnsavedChanges true until a later
     * save starts, broadcasts the change and then forwards it to listener when one is set.
     */
    private CacheLoadTask.StatusListener statusListener = new CacheLoadTask.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheState status) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChanged(filename, status);
            if (listener != null) listener.onStatusChanged(filename, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this instance through the binder and call its public methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched first because every receiver registration below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel id "audio_cache" must match
        // the one getNotificationBuilder uses; it has low importance, is hidden on the lock screen
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
        // Attaching statusListener makes status changes in this map reach broadcasts and
        // lastActivityTime.
        cacheMap.statusListener = statusListener;
        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters it and nulls the field.
        if (downloaderReceiver == null) {
            // Five FileDownloader results are caught; PROGRESS only updates the notification, and
            // the others change item state and foreground accounting.
            IntentFilter filter = new IntentFilter("com.britero.HolaComoEstas.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.britero.HolaComoEstas.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.britero.HolaComoEstas.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.britero.HolaComoEstas.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.britero.HolaComoEstas.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.britero.HolaComoEstas.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.britero.HolaComoEstas.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.britero.HolaComoEstas.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new receiver starts with no save counted as running.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.britero.HolaComoEstas.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.britero.HolaComoEstas.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.britero.HolaComoEstas.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.britero.HolaComoEstas.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // A new receiver starts with no load counted as running.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.britero.HolaComoEstas.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.britero.HolaComoEstas.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.britero.HolaComoEstas.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before cacheMap is cleared below, so none of their handlers
        // can run against a null map.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here means the saveIfChanged call below starts a save even
            // when one under the same name is still running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Changes made since the last save started are written out once more before the map is
        // released.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Afterwards the public getters return their empty defaults and the setters do nothing.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is read without a null check, so every start intent must carry an action.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing name falls back to currentFilename; if both are empty,
            // startSaver does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, the save is skipped when nothing has changed since the
            // last successful save started.
            if (!onlyIfChanged || hasUnsavedChanges()) saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The same fallback to currentFilename applies; startLoader ignores an empty name.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // Missing boolean extras default to false, so a bare DOWNLOAD intent neither
            // overwrites nor autoplays.
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            // Deletion goes through the same checks as a call from a bound client; a false result
            // is not reported.
            deleteItem(key);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * With no registered map for the name, an empty map is made current, registered and filled by
     * a load. Otherwise the registered map is adopted with this service's listeners, and when
     * restore is set the previous current map is passed to its merge. When this is reached from
     * the LOADED handler, loadingFilename still equals filename, so the startLoader call does
     * nothing.
     */
    final void setCurrentFile(String filename, boolean restore) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (restore && cacheMap != null && cache != cacheMap) cache.merge(cacheMap);
            cacheMap = cache;
        }
        // The name is updated only after cacheMap, so both refer to the same file once this
        // returns.
        currentFilename = filename;
    }

    // Merges the loaded cache into the current one, then deletes its file and marks it as gone.
    private boolean mergeCache(String filename) {
        // Nothing happens, and false is returned, when the name is empty, is the current file or
        // has no registered map; the LOADED handler then sends no broadcast.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap cache = getCacheMap(filename);
            if (cache != null) {
                if (cache != null) {
                    cache.deleteListener = deleteListener;
                    cache.statusListener = statusListener;
                    // The current map is merged into the loaded map object, which then becomes
                    // current and is registered under currentFilename, so the current name now
                    // points at that object.
                    if (cache != cacheMap && cacheMap != null) cache.merge(cacheMap);
                    cacheMap = cache;
                    putCacheMap(currentFilename, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory;
                // the file is deleted in the background and its result is ignored.
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.ResultListener() {
                        @Override
                        public final void onResult(boolean success) {
                        }
                    }).execute(file.getAbsolutePath());
                }
                // The name is recorded as gone and removed from the registry, so a later
                // getCacheMap for it returns null.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);
                return true;
            }
        }
        return false;
    }

    final void saveCache(String filename) {
        // Always saves the current map, under whatever name is given.
        startSaver(filename, cacheMap);
    }

    /**
     * A save for the name already being saved is ignored. A save for another name replaces
     * savingFilename, so results of the earlier save are then dropped by AudioCacheSaverReceiver.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.putCacheMap(filename, cache);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                // The start time, not the finish time, is what a successful save later copies into
                // lastSaveTime.
                saveStartTime = System.currentTimeMillis();
                // From API 26 a service started this way must call startForeground soon after it
                // starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Loads are started with a plain startService. A repeat request for the load in flight is
     * ignored, and a matching pendingFilename is cleared since its load is now running.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingFilename)) pendingFilename = "";
            }
        }
    }

    private boolean hasUnsavedChanges() {
        // For example, a save started at 1000 sets lastSaveTime to 1000 when it succeeds; a status
        // change at 1200 then makes 1200 > 1000 true. Both fields start at 0, so a fresh service
        // reports no changes.
        return lastActivityTime > lastSaveTime;
    }

    /**
     * These setters write straight to the current map and do nothing once onDestroy has cleared
     * it.
     */
    public final void setItemLevel(String key, int level) {
        if (cacheMap != null) cacheMap.setLevel(key, level);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) cacheMap.setFlag(key, flag);
    }

    public final void setItemStatus(String key, CacheState state) {
        if (cacheMap != null) cacheMap.setState(key, state);
    }

    public final void setItemLevelWithStatus(String key, int level, CacheState state) {
        if (cacheMap != null) cacheMap.setLevelWithState(key, level, state);
    }

    public final boolean queueDownload(String key) {
        // A plain download: no overwrite, no autoplay and no autoplay intent.
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when it is cached and its file still exists,
     * or when a download starts. Returns false for an empty key, a missing map or no network. A
     * cached item whose file has vanished falls through and is downloaded again.
     */
    public final boolean startDownload(final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key)) return true;
        if (cacheMap != null && key != null && key.length() > 0) {
            // overwrite skips this check, so the item is fetched again even when its file exists.
            if (!overwrite && cacheMap.isCached(key)) {
                String path = cacheMap.getItemPath(key);
                File file = new File(path);
                if (file.exists()) {
                    // The item is marked READY and ALREADY_IN_CACHE is sent in place of
                    // DOWNLOADED.
                    cacheMap.setState(key, CacheState.READY);
                    notifyAlreadyCached(key, path);
                    return true;
                }
            }
            if (NetworkUtils.isNetworkAvailable()) {
                // The foreground notification is posted only for a download that starts, with no
                // file name yet; later progress updates fill it in.
                Notification notification = getNotificationBuilder().setContentText("").build();
                startForegroundNotification(notification);
                // The state, directory and new path are set before the intent reads the path back
                // from the map.
                cacheMap.setState(key, CacheState.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                cacheMap.setPath(key, cacheMap.getNewPath(key));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getItemPath(key));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The cache file name travels with the download so FileDownloaderReceiver can tell
                // whether the result belongs to the current file.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                // The downloader is always told not to overwrite, whatever the overwrite argument
                // was.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
                startService(intent);
                // Marked pending after the start, so a later result for this key decrements
                // foregroundCount and may take the service out of the foreground.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) return cacheMap.isCached(key);
        else return false;
    }

    public final boolean deleteItem(final String key) {
        // Deletion needs a map, a non-empty key, network access and a cached item; otherwise false
        // is returned and nothing changes.
        if (cacheMap != null && key != null && key.length() > 0 && NetworkUtils.isNetworkAvailable() && cacheMap.isCached(key)) {
            final String filePath = cacheMap.getItemPath(key);
            if (filePath != null && filePath.length() > 0) {
                // The map is kept for the result, which can come after onDestroy has dropped
                // cacheMap.
                final AudioCacheMap map = cacheMap;
                // An existing file is deleted in the background; success clears the flag, sets
                // READY and broadcasts DELETED. A missing file only clears the flag and sets
                // READY, with no broadcast.
                File file = new File(filePath);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.ResultListener() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                map.setFlag(key, false);
                                map.setState(key, CacheState.READY);
                                broadcastDeleted(key, filePath);
                            } else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                        }
                    });
                    deleteTask.execute(filePath);
                } else {
                    cacheMap.setFlag(key, false);
                    cacheMap.setState(key, CacheState.READY);
                }
            }
            // True is returned once the checks pass, even when the path is empty and nothing is
            // done.
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String key) {
        // With no map, callers get CacheItem.empty() instead of null.
        if (cacheMap != null) return cacheMap.getItem(key);
        else return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) return cacheMap.hasItem(key);
        else return false;
    }

    public final String getItemPath(String key) {
        if (cacheMap != null) return cacheMap.getItemPath(key);
        else return "";
    }

    public final String getItemName(String key) {
        if (cacheMap != null) return cacheMap.getItemName(key);
        else return "";
    }

    static String getFileName(String key) {
        String filename = key;
        if (filename == null) return "";
        int slash = filename.lastIndexOf('/');
        if (slash < 0) slash = filename.lastIndexOf('\\');
        if (slash >= 0) filename = filename.substring(slash + 1);
        return filename;
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) return cacheMap.getDirectory();
        else return "";
    }

    /**
     * The file of that name (the part of path after its last separator) in the cache directory.
     */
    public final String getCachedFilePath(String path) {
        return new File(getCacheDirectory(), getFileName(path)).getPath();
    }

    /**
     * Listeners get the source key as FROM_URI and the local file as TO_PATH.
     */
    final void broadcastDownloaded(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum name, such as "READY", under EXTRA_STATUS, with the key under
     * EXTRA_FILE.
     */
    void broadcastStatusChanged(String key, CacheState state) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, state.name());
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty EXTRA_FILE and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass an item key as filename, so EXTRA_FILE holds that key.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyAlreadyCached(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * currentFile is true when the download was started for the file that is now current. Items
     * are updated only if they belong to that file or appear in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean currentFile = filename != null && filename.equals(currentFilename);
            if ("com.britero.HolaComoEstas.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // The current map is used here, even though the download may have been started for
                // another file.
                if (key != null && key.length() > 0 && (currentFile || cacheMap.hasItem(key))) {
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setState(key, CacheState.DOWNLOADING);
                    // Added again in case the download was not started by this instance; the set
                    // ignores duplicates.
                    addPendingDownload(key);
                    broadcastDownloading(key, filePath);
                }
            }
            if ("com.britero.HolaComoEstas.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (currentFile || cacheMap.hasItem(key)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setFlag(key, true);
                        cacheMap.setState(key, CacheState.DOWNLOADED);
                        // The autoplay intent is fired once the download succeeds; a cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // Computed before the key is removed below, since removal would make
                        // isPending false.
                        boolean fromPending = currentFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, filePath);
                        // Every ended download started by this service gives back one foreground
                        // count. The count is clamped at zero, and reaching zero saves changes and
                        // removes the notification.
                        if (fromPending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download that belongs to another cache file is handed to AudioCacheUpdater
                    // with all original extras plus KEY and PATH; its outcome returns through
                    // AudioCacheUpdaterReceiver. This runs even when the key was also updated in
                    // the current map above.
                    if (!currentFile) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent updateCacheIntent = new Intent("com.britero.HolaComoEstas.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) updateCacheIntent.putExtras(intent.getExtras());
                            updateCacheIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updateCacheIntent.putExtra("com.britero.HolaComoEstas.extra.KEY", key);
                            updateCacheIntent.putExtra("com.britero.HolaComoEstas.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateCacheIntent);
                        }
                    }
                }
            }
            if ("com.britero.HolaComoEstas.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (currentFile || cacheMap.hasItem(key)) {
                        long completed = intent.getLongExtra("com.britero.HolaComoEstas.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.britero.HolaComoEstas.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        String fileName = "";
                        if (filePath != null) fileName = getFileName(filePath);
                        // The one notification shows the file name and completed bytes out of
                        // total; both byte counts are cast to int for setProgress.
                        Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)total, (int)completed, false).build();
                        notificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }
            }
            if ("com.britero.HolaComoEstas.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (currentFile || cacheMap.hasItem(key)) {
                        // A cancelled download only changes state here; clients get no broadcast
                        // from this receiver.
                        cacheMap.setState(key, CacheState.CANCELLED);
                        if (currentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.britero.HolaComoEstas.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (currentFile || cacheMap.hasItem(key)) {
                        // A message from the downloader is passed on with the key; without one a
                        // generic error is sent.
                        cacheMap.setState(key, CacheState.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) broadcastErrorMessage(key, message);
                        else broadcastError();
                        // As for success and cancel, only this service's own downloads give back a
                        // foreground count.
                        if (currentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.britero.HolaComoEstas.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results for a name other than the one being saved are ignored. Success records
                // the time the save started, which hasUnsavedChanges compares against, so changes
                // made while it ran still count as unsaved.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // Whatever the outcome of the save, a load waiting on pendingFilename starts
                    // now.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.britero.HolaComoEstas.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled save leaves lastSaveTime as it was, so the changes still count as
                // unsaved.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.britero.HolaComoEstas.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A failed save also leaves lastSaveTime as it was.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives outcomes from AudioCacheUpdater, which records downloads into a cache file other
     * than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.britero.HolaComoEstas.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.britero.HolaComoEstas.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.britero.HolaComoEstas.extra.PATH");
                    // Autoplay fires here once the download is recorded in its own file.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // Pending downloads give back their foreground count; others only get the
                    // DOWNLOADED broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, filePath);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else broadcastDownloaded(key, filePath);
                }
            }
            if ("com.britero.HolaComoEstas.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.britero.HolaComoEstas.extra.KEY");
                // Clients are not notified of a cancel or error from the updater; only pending
                // keys release their foreground count.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.britero.HolaComoEstas.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.britero.HolaComoEstas.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives load outcomes from AudioCacheLoader, either for a file becoming current or, with
     * MERGE_AND_DELETE, for a file merged into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.britero.HolaComoEstas.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // In merge mode the loaded file is folded into the current map, and
                    // loadingFilename is neither checked nor cleared.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        if (mergeCache(filename)) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Only the load started last is applied; one that finishes after another
                        // file was asked for is not.
                        if (filename.equals(loadingFilename)) {
                            // restore is true, so the map used before the load is merged into the
                            // loaded one rather than discarded.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFilename)) pendingFilename = "";
                            // Counting the load as activity means the merged result is saved by
                            // the next saveIfChanged.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            if ("com.britero.HolaComoEstas.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in flight can be cancelled; the name is cleared so the same file
                // can be requested again.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.britero.HolaComoEstas.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // In merge mode a missing file is only recorded in preferences; otherwise the load
                // in flight ends with a generic error.
                if (mergeAndDelete) markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            if ("com.britero.HolaComoEstas.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge-mode loads are ignored.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveIfChanged() {
        // Saves the current map under currentFilename; nothing starts if that name is empty or
        // that save is already running.
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    void broadcastDownloading(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void addPendingDownload(String key) {
        // ArraySet keeps memory small for few keys; adding a key that is already present changes
        // nothing.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        // False for a null key or while no download is pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * One builder is created and reused, so settings from earlier calls persist. Progress set by a
     * PROGRESS update is still present when startDownload next builds with empty content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
}
