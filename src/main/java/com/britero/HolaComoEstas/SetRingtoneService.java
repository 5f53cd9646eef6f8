package com.britero.HolaComoEstas;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an audio item the default sound of a RingtoneManager type (ringtone, notification or
 * alarm) and answers with the local broadcast RINGTONE_SET or ERROR. An asset is first copied to a
 * file; a remote item can't be set.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.britero.HolaComoEstas.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents, unusable items and caught exceptions all broadcast ERROR.
        boolean success = false;
        try {
            success = intent != null && setSound(intent);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            // SecurityException without the right to write settings, or a failing media store.
            e.printStackTrace();
        }
        Intent result = new Intent(success ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // Receivers must list CATEGORY_DEFAULT in their filter, since every category of the intent
        // must be in it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns false when the request names no usable item; a copy of the file is added to the
     * media store (which takes no path of the app's own, only a name and the bytes) so the system
     * can list and play it, and the file's Uri is used when the store adds nothing.
     */
    private boolean setSound(Intent intent) throws IOException {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A remote item has no local bytes to copy or to point the setting at.
        if (item == null || item.uri == null || item.isRemote()) {
            return false;
        }
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        File file;
        if (item.isAsset()) {
            // Asset paths join folder and name: folder "sounds" and uri "a.mp3" give
            // "sounds/a.mp3"; no folder leaves the uri as is.
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            file = copyAsset(folder != null && folder.length() > 0
                    ? folder + "/" + item.uri : item.uri);
        } else {
            Uri local = Uri.parse(item.uri);
            // A file: Uri gives its path; any other string is taken as a path itself.
            file = new File("file".equals(local.getScheme()) ? local.getPath() : item.uri);
            if (!file.isFile()) {
                return false;
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Exactly one of the three flags is true when type is one of the three; any other type
        // sets none.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            // Without a store row, the setting points at the file itself.
            uri = Uri.fromFile(file);
        } else {
            copy(new FileInputStream(file), getContentResolver().openOutputStream(uri));
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Copies the asset to a file of the same name in the app's ringtones folder (its files folder
     * without external storage), replacing an earlier copy.
     */
    private File copyAsset(String assetPath) throws IOException {
        // Null when external storage is unavailable.
        File dir = getExternalFilesDir(Environment.DIRECTORY_RINGTONES);
        if (dir == null) {
            dir = getFilesDir();
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // Only the last name part is kept: "sounds/a.mp3" and "other/a.mp3" share one file.
        File file = new File(dir, new File(assetPath).getName());
        copy(getAssets().open(assetPath), new FileOutputStream(file));
        return file;
    }

    /**
     * Copies all of in to out and closes both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // out is closed first, and in is closed even when out.close throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
