package com.britero.HolaComoEstas;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to that file in the app's files folder and answers
 * with SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    static final String
            BROADCAST_SAVED = "com.britero.HolaComoEstas.AudioCacheSaver.broadcast.SAVED",
            BROADCAST_ERROR = "com.britero.HolaComoEstas.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so on Android O and later it enters the foreground as
     * soon as each request arrives, before the request waits in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started with startForegroundService must call startForeground soon after,
            // or the system stops the app.
            startForeground(AudioCacheService.NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // With no registered map the file is left as it is and ERROR is sent.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Unlike the loader's answer, this one carries no merge-and-delete flag.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // Leaves the foreground and removes the notification once this request has been answered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) stopForeground(true);
    }
}
