/*
 * Drives the radio screen as a user would and checks both the screen and the AudioService behind
 * it. Each helper does one click or menu choice and then calls host.run, so started services and
 * their broadcasts are finished before any assertion. advance moves the main looper's clock so
 * that timed updates and track endings fire. A new Host per test gives each test a fresh broadcast
 * manager and a single AudioService, read through host.player. launch must come first, because
 * every other screen helper uses the screen it stores.
 */
package com.britero.HolaComoEstas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * JUnit creates a new instance for each test method, so each test also gets a new Host.
     */
    private final Host host = new Host();
    private Radio262721 screen;

    /**
     * setup takes the activity through create, start and resume before the services it started are
     * run.
     */
    private Radio262721 launch(Intent intent) {
        screen = Robolectric.buildActivity(Radio262721.class, intent).setup().get();
        host.run();
        return screen;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out; with three
     * stations, every row is bound after setup.
     */
    private void tapStation(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Only states broadcast after this call are recorded, and the receiver stays registered for
     * the rest of the test. LocalBroadcastManager delivers through the main looper, so the list
     * fills only when host.run or advance idles it.
     */
    private List<String> states() {
        final List<String> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter(AudioService.BROADCAST_STATE_CHANGED));
        return states;
    }

    /**
     * An intent matches a filter only if the filter holds every category the intent carries, so
     * broadcasts sent with CATEGORY_DEFAULT need this category here.
     */
    static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Moves the main looper's clock forward by ms and runs each task that falls due in that span.
     */
    private static void advance(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void tapAStationPlaysItAndTheTimeCountsUp() {
        launch(new Intent());
        List<String> states = states();
        tapStation(1);
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals("Radio Dos", host.player.getCurrentItem().title);
        assertEquals("Radio Dos", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // 2100 ms covers two whole seconds plus a margin, so the minutes:seconds display reads
        // 0:02.
        advance(2100);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pausePlayAndStop() {
        launch(new Intent());
        tapStation(1);
        tap(R.id.pause);
        assertTrue(host.player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While the player is paused, the time view's visibility changes within 600 ms; the test
        // only checks that it differs from the value taken here.
        int shown = time.getVisibility();
        advance(600);
        assertNotEquals(shown, time.getVisibility());

        tap(R.id.play);
        assertTrue(host.player.isPlaying());
        assertEquals("Radio Dos", host.player.getCurrentItem().title);
        // Once playback resumes, the time view is visible again, whatever state it was left in
        // while paused.
        assertEquals(View.VISIBLE, time.getVisibility());

        advance(1100);
        tap(R.id.stop);
        assertTrue(host.player.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));

        // Play after stop starts the same station again, as the title check on the next line
        // shows.
        tap(R.id.play);
        assertEquals("Radio Dos", text(R.id.track_title));
        menu(R.id.stop);
        assertTrue(host.player.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChooseTheTrackAfterOneEnds() {
        launch(new Intent());
        // Tracks prepared from now on last 1000 ms, so each one ends inside the advance calls
        // below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", screen.getSharedPreferences("com.britero.HolaComoEstas.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        tapStation(2);
        // 1100 ms outlasts the 1000 ms track; with ONE_TRACK the same index 2 plays again.
        advance(1100);
        assertTrue(host.player.isPlaying());
        assertEquals(2, host.player.getPlaylist().getCurrentIndex());

        menu(R.id.repeat_mode_all);
        // The replayed track ends within these 1000 ms, and repeat-all wraps from index 2, the
        // last of three, to 0.
        advance(1000);
        assertTrue(host.player.isPlaying());
        assertEquals(0, host.player.getPlaylist().getCurrentIndex());

        menu(R.id.repeat_mode_off);
        tapStation(2);
        // With repeat off, the last station ending stops the player instead of wrapping.
        advance(1100);
        assertTrue(host.player.isStopped());

        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.britero.HolaComoEstas.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        // Five rounds make it unlikely that shuffle passes by chance; each time, the track after
        // index 1 must have a different index.
        for (int i = 0; i < 5; i++) {
            tapStation(1);
            advance(1000);
            assertTrue(host.player.isPlaying());
            assertNotEquals(1, host.player.getPlaylist().getCurrentIndex());
        }
        menu(R.id.shuffle_mode_off);
        tapStation(0);
        advance(1000);
        // With shuffle off, the track after index 0 is index 1, in list order.
        assertEquals(1, host.player.getPlaylist().getCurrentIndex());

        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlayerErrorIsShownAndStopsThePlayer() {
        launch(new Intent());
        // Registers an IOException for the source that station 1 uses, as the message naming Radio
        // Dos shows, so preparing that station fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://radio-two.example.com:8000/live"),
                new IOException("refused"));
        tapStation(1);
        assertTrue(host.player.isStopped());
        // The error is shown in the title as "Unable to play <title> (<exception message>)".
        assertEquals("Unable to play Radio Dos (refused)", text(R.id.track_title));
    }

    @Test
    public void theNotificationOpensTheScreenWithoutAutoplay() {
        launch(new Intent());
        // AudioService is already running in the foreground after launch; the notification's
        // content intent reopens the screen with the fromNotification extra.
        Notification notification = shadowOf(host.player).getLastForegroundNotification();
        assertNotNull(notification);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Radio262721.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        menu(R.id.stop);
        assertTrue(shadowOf(host.player).isForegroundStopped());
        // Opening the screen from the notification's intent does not start playback, so the
        // stopped player stays stopped.
        launch(open);
        assertTrue(host.player.isStopped());

        // The AutoPlayTrack extra starts the station at that index, here the third.
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(host.player.isPlaying());
        assertEquals("Radio Tres", host.player.getCurrentItem().title);
    }

    @Test
    public void shareTellsWhatIsPlaying() {
        // Launching with fromNotification keeps the player idle, so there is no current track and
        // the share text names the app instead.
        launch(new Intent().putExtra("fromNotification", true));
        assertFalse(host.player.hasCurrentTrack());
        menu(R.id.share);
        assertEquals("Listening to Hola Como Estas", shared());

        tapStation(0);
        menu(R.id.share);
        assertEquals("Listening to Radio Uno http://radio-one.example.com:8000/stream", shared());

        // The context-menu choice shares the station it points at, Radio Tres, and not the playing
        // Radio Uno.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(4);
        screen.onContextItemSelected(item);
        assertEquals("Listening to Radio Tres http://radio-three.example.com:8010/", shared());
    }

    private String shared() {
        // getNextStartedActivity removes the intent from the queue, so each share must be read
        // exactly once, in order.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
