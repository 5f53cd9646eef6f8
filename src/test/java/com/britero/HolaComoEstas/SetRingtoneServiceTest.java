/*
 * Checks that starting SetRingtoneService with an audio item and a ringtone type either installs
 * the file as that type's default sound or answers with an error. Each call to set builds the
 * start intent and runs the host. A local broadcast receiver adds the suffix of each reply action
 * to answers, so the list grows in call order across the whole test.
 */
package com.britero.HolaComoEstas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extras and reply actions share this prefix; the receiver strips it, so answers holds bare
     * suffixes such as RINGTONE_SET.
     */
    private static final String PREFIX = "com.britero.HolaComoEstas.SetRingtoneService.";

    private final Host host = new Host();
    private final List<String> answers = new ArrayList<>();

    private void set(String uri, int type) {
        // The item is marked REMOTE_FILE and titled "Tono" even when uri is a local path, so the
        // title check below reads this fixed title.
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = "Tono";
        builder.type = AudioItem.AudioType.REMOTE_FILE;
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", builder.build());
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        host.app.startService(intent);
        // The assertions after each call rely on the started service's work having run here.
        host.run();
    }

    @Test
    public void localFileBecomesTheDefaultSoundAndOthersAnswerError() throws Exception {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent matches only if every category it carries is in the filter, so adding the
        // default category keeps replies that carry it from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        File file = new File(host.app.getFilesDir(), "tono.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Three known bytes let the test prove that the installed sound is a copy of this
            // file.
            out.write(new byte[] {1, 2, 3});
        }

        set(file.getAbsolutePath(), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(List.of("RINGTONE_SET"), answers);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream in = host.app.getContentResolver().openInputStream(sound);
                Cursor row = host.app.getContentResolver().query(sound, null, null, null, null)) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
            assertTrue(row.moveToFirst());
            assertEquals("Tono", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            // The row must be flagged as a notification sound (1), matching the type passed to
            // set.
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
        }

        set("http://radio-one.example.com/tono.mp3", RingtoneManager.TYPE_ALARM);
        set(new File(host.app.getFilesDir(), "missing.mp3").getAbsolutePath(), RingtoneManager.TYPE_ALARM);
        // Both failed alarm requests leave the alarm default null and each adds one ERROR.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertEquals(List.of("RINGTONE_SET", "ERROR", "ERROR"), answers);
    }
}
