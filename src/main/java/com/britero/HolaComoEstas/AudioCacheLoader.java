package com.britero.HolaComoEstas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME from the app's files folder and registers its map
 * under that name. Answers with LOADED, FILE_NOT_FOUND or ERROR, carrying EXTRA_FILENAME and the
 * request's EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String
            BROADCAST_LOADED = "com.britero.HolaComoEstas.AudioCacheLoader.broadcast.LOADED",
            BROADCAST_FILE_NOT_FOUND = "com.britero.HolaComoEstas.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
            BROADCAST_ERROR = "com.britero.HolaComoEstas.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            // read does not trim, so a file holding more entries than the maximum loads whole.
            // Only the merge below trims.
            AudioCacheMap loaded = AudioCacheMap.read(getFileStreamPath(filename), AudioCacheService.getMaxCacheSize());
            // A map already registered under the name (setCurrentFile registers an empty one before
            // loading) takes the loaded entries, so changes made to it meanwhile are kept where
            // newer; otherwise the loaded map is registered.
            AudioCacheMap registered = AudioCacheService.getCacheMap(filename);
            if (registered != null) registered.merge(loaded);
            else AudioCacheService.putCacheMap(filename, loaded);
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The merge-and-delete flag goes back unchanged, defaulting to false, so the requester
        // knows what to do next.
        result.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
