/*
 * Tests the playlist manager service as it loads, saves and expands the station resources, and the
 * status it stores and broadcasts. A receiver registered for each test turns each manager
 * broadcast into short text, so a whole sequence can be compared as one string. saved writes a
 * one-item playlist to the file the screen loads, with a chosen timestamp, so a test can make it
 * fresh or stale. status reads the stored status, which can differ from what was last broadcast.
 */
package com.britero.HolaComoEstas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The manager reads and writes this file in the app's private storage; tests check and
     * overwrite it directly.
     */
    private static final String FILE = "Radio262721_playlist.json";
    /**
     * Every manager broadcast action starts with this prefix, which the receiver strips.
     */
    private static final String PREFIX = Radio262721_PlaylistManager.getActionPrefix();
    private final Host host = new Host();
    private final List<String> heard = new ArrayList<>();

    {
        // The initializer block runs after the host and heard field initializers because it comes
        // after them in the source; moved above them, it would find both still null.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Radio262721_PlaylistManager.EXTRA_STATUS);
                // For example, PREFIX + "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND is
                // recorded as "NOT_LOADED NOT_FOUND", and "broadcast.ERROR" with ERROR_LOADING as
                // "ERROR ERROR_LOADING".
                heard.add(intent.getAction().replace(PREFIX + "broadcast.", "").replace("PLAYLIST_", "") + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private ActivityController<Radio262721> launch() {
        ActivityController<Radio262721> controller = Robolectric.buildActivity(Radio262721.class).setup();
        host.run();
        return controller;
    }

    private PlaylistStatus status() {
        return Radio262721_PlaylistManager.readStatus(host.app);
    }

    /**
     * The playlist that the screen took from the manager, checked against the rows it shows.
     */
    private static Playlist shown(Radio262721 screen) {
        Playlist playlist = Radio262721_PlaylistManager.getCurrentPlaylist();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(playlist.getCount(), list.getAdapter().getItemCount());
        assertEquals(playlist.getItem(0), ((PlaylistAdapter) list.getAdapter()).getItem(0));
        return playlist;
    }

    /**
     * Every field gets a non-default value, including path and sourceType, which are set after
     * build, so the field-by-field comparison fails if saving and loading drop any of them.
     */
    private Playlist saved(long timestamp) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio262721.class.getName(), "Saved");
        builder.version = "7";
        builder.author = "Ana";
        builder.folder = "radio";
        Playlist playlist = builder.setResources(new String[] { "http://one.example.com/a.mp3" },
                new String[] { "One" }, new String[] { "First" }, new String[] { "REMOTE_FILE" }).build();
        playlist.path = "Radio262721/radio_playlist_0";
        playlist.sourceType = "file";
        playlist.timestamp = timestamp;
        playlist.items.get(0).artist = "Artist";
        playlist.items.get(0).album = "Album";
        playlist.items.get(0).year = "1999";
        new Playlist.PlaylistLoader(playlist).save(host.app, FILE);
        return playlist;
    }

    @Test
    public void firstStartExpandsTheResourcesAndSavesThem() {
        Radio262721 screen = launch().get();
        // On first start there is no file, so loading fails with NOT_FOUND; the resources are then
        // expanded into three stations and saved.
        assertEquals("[NOT_LOADED NOT_FOUND, EXPANDED, SAVED]", heard.toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Radio Tres", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(2)).title);
        assertTrue(host.app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void aFreshSavedPlaylistLoadsWithEveryField() throws Exception {
        // A playlist saved one hour ago counts as fresh and is loaded as it is.
        Playlist saved = saved(System.currentTimeMillis() - 3600000);
        Radio262721 screen = launch().get();
        assertEquals("LOADED", heard.get(0));
        Playlist loaded = shown(screen);
        assertEquals(1, loaded.getCount());
        for (String field : new String[] { "id", "name", "title", "version", "author", "folder", "path",
                "sourceType", "timestamp", "items", "source" }) {
            // getField finds public fields only; the field name is passed as the message so a
            // failure names the field.
            Field f = Playlist.class.getField(field);
            assertEquals(field, f.get(saved), f.get(loaded));
        }
    }

    @Test
    public void anOldOrFutureSavedPlaylistIsStaleAndRebuilt() throws Exception {
        // Both a playlist 25 hours old and one stamped an hour in the future are reported STALE
        // and rebuilt from the resources.
        for (long age : new long[] { 25 * 3600000L, -3600000L }) {
            heard.clear();
            saved(System.currentTimeMillis() - age);
            ActivityController<Radio262721> controller = launch();
            assertEquals("[NOT_LOADED STALE, EXPANDED, SAVED]", heard.toString());
            assertEquals(3, shown(controller.get()).getCount());
            // The screen is destroyed and its services are run, so the next age starts without
            // this screen; heard is cleared at the top of each round.
            controller.pause().stop().destroy();
            host.run();
        }
    }

    @Test
    public void refreshRunsTheSpinnerUntilTheExpansionEnds() {
        Radio262721 screen = launch().get();
        Playlist before = shown(screen);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The spinner starts as soon as refresh is chosen, before any service runs, and collapses
        // only once the expansion has ended.
        assertTrue(refresh.isActionViewExpanded());
        heard.clear();
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("[EXPANDED, SAVED]", heard.toString());
        // Expansion puts a new playlist object in place of the old one.
        assertNotSame(before, shown(screen));
        assertEquals(3, shown(screen).getCount());

        screen.onOptionsItemSelected(refresh);
        // With no current playlist, the expansion ends in ERROR_EXPANDING, and the spinner still
        // stops.
        Radio262721_PlaylistManager.setCurrentPlaylist(null);
        host.run();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void leavingSavesAndComingBackReloadsOrRefreshes() {
        ActivityController<Radio262721> controller = launch();
        controller.pause().stop();
        // Stopping the screen starts a SAVE request; getNextStartedService removes it from the
        // queue, so host.start runs it explicitly.
        Intent save = shadowOf(host.app).getNextStartedService();
        assertEquals(Radio262721_PlaylistManager.ACTION_SAVE, save.getAction());
        host.start(save);
        assertEquals(PlaylistStatus.SAVED, status());
        controller.restart();
        // With the status SAVED, restarting the screen asks for a LOAD.
        assertEquals(Radio262721_PlaylistManager.ACTION_LOAD, shadowOf(host.app).getNextStartedService().getAction());
        host.run();

        host.start(expand());
        assertEquals(PlaylistStatus.EXPANDED, status());
        controller.pause().stop();
        // This SAVE is removed from the queue but never run, so the status stays EXPANDED, and on
        // restart the screen asks for an EXPAND instead of a LOAD.
        assertEquals(Radio262721_PlaylistManager.ACTION_SAVE, shadowOf(host.app).getNextStartedService().getAction());
        controller.restart();
        assertEquals(Radio262721_PlaylistManager.ACTION_EXPAND, shadowOf(host.app).getNextStartedService().getAction());
    }

    private Intent expand() {
        // Carries the four resource array ids of the station files, titles, descriptions and
        // types.
        return new Intent(Radio262721_PlaylistManager.ACTION_EXPAND, null, host.app, Radio262721_PlaylistManager.class)
                .putExtra(Radio262721_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Radio262721_track_files)
                .putExtra(Radio262721_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Radio262721_track_titles)
                .putExtra(Radio262721_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio262721_track_descriptions)
                .putExtra(Radio262721_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Radio262721_track_types);
    }

    @Test
    public void aPlayerWaitingForTheStationsPlaysFromTheExpandedList() throws Exception {
        // The current playlist has one item, so index 2 does not exist until the expansion below
        // builds the three stations; the player then ends on the third of them.
        Radio262721_PlaylistManager.setCurrentPlaylist(saved(System.currentTimeMillis()));
        host.start(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, Radio262721.class.getName())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 0,
                        Radio262721_PlaylistManager.createLoadIntent(host.app, FILE), 0)));
        host.start(expand());
        assertEquals("Radio Tres", host.player.getCurrentItem().title);
    }

    private Intent request(String action, String filename) {
        return new Intent(action, null, host.app, Radio262721_PlaylistManager.class)
                .putExtra(Radio262721_PlaylistManager.EXTRA_FILENAME, filename);
    }

    @Test
    public void requestsByIntentAnswerTheirErrors() throws Exception {
        // Each failing request stores its error status and broadcasts ERROR with it; the
        // unparseable file below is the one case answered with NOT_LOADED instead, as the heard
        // list shows.
        host.start(request(Radio262721_PlaylistManager.ACTION_LOAD, ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        Radio262721_PlaylistManager.setCurrentPlaylist(null);
        host.start(request(Radio262721_PlaylistManager.ACTION_SAVE, FILE));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        host.start(request(Radio262721_PlaylistManager.ACTION_EXPAND, FILE));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        // Overwrites the playlist file with content that is not a playlist, so the next load
        // fails.
        try (FileOutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        host.start(request(Radio262721_PlaylistManager.ACTION_LOAD, FILE));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("[ERROR ERROR_LOADING, ERROR ERROR_SAVING, ERROR ERROR_EXPANDING, NOT_LOADED ERROR_LOADING]",
                heard.toString());

        // A current playlist and a valid file are in place again, so the cancelled statuses below
        // can only come from CANCEL.
        Radio262721_PlaylistManager.setCurrentPlaylist(saved(System.currentTimeMillis()));
        cancelDuring(request(Radio262721_PlaylistManager.ACTION_LOAD, FILE));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        cancelDuring(request(Radio262721_PlaylistManager.ACTION_EXPAND, FILE));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals("[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]",
                heard.subList(heard.size() - 2, heard.size()).toString());
    }

    /**
     * Sends CANCEL while the manager's worker is busy with the request.
     */
    private void cancelDuring(Intent request) throws Exception {
        // A separate manager is built, so its worker looper holds only the work queued here.
        ServiceController<Radio262721_PlaylistManager> manager =
                Robolectric.buildService(Radio262721_PlaylistManager.class).create();
        android.os.Looper looper = Host.worker(manager.get());
        CountDownLatch busy = new CountDownLatch(1);
        // Holds the worker until countDown, so both start commands below are handed to the service
        // while it is busy.
        new Handler(looper).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        manager.withIntent(request).startCommand(0, 1);
        manager.withIntent(request(Radio262721_PlaylistManager.ACTION_CANCEL, FILE)).startCommand(0, 2);
        // Releases the worker, runs everything queued on it, and then idles the main looper so the
        // broadcasts reach the receiver.
        busy.countDown();
        shadowOf(looper).idle();
        Host.idle();
    }
}
