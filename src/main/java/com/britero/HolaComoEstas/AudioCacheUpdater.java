package com.britero.HolaComoEstas;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.britero.HolaComoEstas.CacheItem.CacheState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the key gets the path,
 * the flag and state DOWNLOADED, and the file is written back. Answers with SAVED or ERROR,
 * carrying every extra of the request.
 */
public class AudioCacheUpdater extends IntentService {
    static final String
            ACTION_SET_DOWNLOADED = "com.britero.HolaComoEstas.AudioCacheUpdater.action.SET_DOWNLOADED",
            EXTRA_KEY = "com.britero.HolaComoEstas.extra.KEY",
            EXTRA_PATH = "com.britero.HolaComoEstas.extra.PATH",
            BROADCAST_SAVED = "com.britero.HolaComoEstas.AudioCacheUpdater.broadcast.SAVED",
            BROADCAST_ERROR = "com.britero.HolaComoEstas.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so on Android O and later it enters the foreground as
     * soon as each request arrives, before the request waits in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(AudioCacheService.NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions get no answer but still leave the foreground below.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            // The name comes from EXTRA_AUDIO_CACHE_FILENAME, not from EXTRA_FILENAME.
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String path = intent.getStringExtra(EXTRA_PATH);
            String action;
            try {
                File file = getFileStreamPath(filename);
                // The map registered under that name is used when there is one; otherwise the file
                // is read, or a new map is started when the file does not exist yet.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        // A corrupt file throws an IOException past this catch, so ERROR is sent
                        // and the file is not overwritten.
                        map = AudioCacheMap.read(file, AudioCacheService.getMaxCacheSize());
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                    }
                }
                // EXTRA_PATH must be set, since setPath needs a non-null path. setPath adds the
                // entry when it is missing. With a registered map, each setter tells its listener
                // on this worker thread.
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setState(key, CacheState.DOWNLOADED);
                // A registered map is written as well, so the file matches it.
                map.write(file);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
            Intent result = new Intent(action);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // Every request extra is copied, including the key, path and file name, so a receiver
            // can match the answer to its request.
            result.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
        // Runs for every intent, matching the startForeground in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) stopForeground(true);
    }
}
