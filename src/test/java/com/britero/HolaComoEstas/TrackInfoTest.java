/*
 * Tests the track info dialog opened from a station's context menu. An HttpServer on loopback
 * answers one status path, and reply, release and asked let each test set the answer, hold it back
 * and count requests. Each test sets those fields before open, which saves a playlist pointing at
 * the server and builds the activity. askTrackInfo then triggers the lookup, and infoShown polls
 * until the info dialog shows and returns its visible rows.
 */
package com.britero.HolaComoEstas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Track info from a station's context menu, against a stream host on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /** The dialog's rows in order; headings and separators go with their row. */
    private static final int[] ROWS = {R.id.title_text, R.id.artist_text, R.id.album_text,
            R.id.year_text, R.id.shoutcast_text, R.id.description_text};

    private final Host host = new Host();
    /**
     * Counts requests that reach the handler, so a test can prove the host was asked only once.
     */
    private final AtomicInteger asked = new AtomicInteger();
    private HttpServer server;
    private String base;
    /**
     * An empty reply makes the handler answer 404 with no body.
     */
    private String reply = "<html><body>3,1,7,100,5,128,Artist - Song</body></html>";
    /**
     * With a count of 0 the handler's await returns at once; a test that sets a count of 1 holds
     * every reply until it counts down.
     */
    private CountDownLatch release = new CountDownLatch(0);
    /**
     * Kept so a test can recreate the activity and then reach the new instance.
     */
    private ActivityController<Radio262721> controller;

    @Before
    public void startHost() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            try {
                // The handler runs on the server's thread, so blocking here keeps the app's lookup
                // waiting for an answer.
                release.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the reply is still sent.
                Thread.currentThread().interrupt();
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // A length of -1 means no body, so an empty reply becomes a bare 404 while "3,1,..."
            // goes out with 200 and its byte count.
            exchange.sendResponseHeaders(reply.isEmpty() ? 404 : 200, reply.isEmpty() ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The base is built from the address and port actually bound, since the port is only known
        // after create.
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort();
    }

    @After
    public void stopHost() {
        // Counting down first frees any handler still blocked on the latch before the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    /** Saves a playlist of these items (title Tn, description Dn) and opens the screen on it. */
    private Radio262721 open(String[] files, String[] types, String lastDescription) throws Exception {
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "T" + i;
            // For three files with lastDescription "X", descriptions become D0, D1, X; with null,
            // the last one is D2.
            descriptions[i] = i == files.length - 1 && lastDescription != null ? lastDescription : "D" + i;
        }
        Playlist saved = new Playlist.PlaylistBuilder(Radio262721.class.getName(), "Saved")
                .setResources(files, titles, descriptions, types).build();
        // The playlist is saved before the activity is built, so setup finds it under this file
        // name.
        new Playlist.PlaylistLoader(saved).save(host.app, "Radio262721_playlist.json");
        controller = Robolectric.buildActivity(Radio262721.class).setup();
        host.run();
        return controller.get();
    }

    /** Long-presses the row and picks "Track info" (group 6) in its context menu. */
    private static Dialog askTrackInfo(Radio262721 screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Throws NullPointerException if the row has no laid-out view holder; the assertion fails
        // if no long-click listener took the press.
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        // The context menu shows as a platform AlertDialog whose list holds the MenuItems.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getGroupId() == 6) {
                // Every item in group 6 is clicked, with a null view since only the position and
                // id are passed.
                menu.performItemClick(null, i, i);
            }
        }
        // This may be a progress dialog while a lookup runs, as liveStationShowsItsHostsStatus
        // expects, rather than the info dialog.
        return ShadowDialog.getLatestDialog();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 checks 10 ms apart, about five seconds, idling between them so results posted
        // from worker threads reach the main thread; the final assertion fails if the condition
        // never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the info dialog and gives its shown rows, joined by "|". */
    private static String infoShown() throws InterruptedException {
        // Only the info dialog is a support-library AlertDialog; the menu and progress dialogs are
        // platform classes, so they do not end the wait.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        for (int id : ROWS) {
            TextView row = dialog.findViewById(id);
            // Hidden rows are skipped, so a station with only a title and description gives
            // "T0|D0".
            if (row.getVisibility() == View.VISIBLE) {
                shown.append(shown.length() > 0 ? "|" : "").append(row.getText());
            }
        }
        return shown.toString();
    }

    @Test
    public void liveStationShowsItsHostsStatus() throws Exception {
        Radio262721 screen = open(new String[] {base + "/stream"}, new String[] {"LIVE_STREAM"}, null);
        Dialog progress = askTrackInfo(screen, 0);
        assertTrue(progress.isShowing());
        // The reply's numbers reappear as 3 of 100 listeners, peak 7 and bitrate 128, and its
        // trailing text appears under the title.
        assertEquals("T0\n\nArtist - Song|Online\nListeners: 3 of 100\nPeak listeners: 7\n"
                + "Max listeners: 100\nBitrate: 128 kbps|D0", infoShown());
        assertFalse(progress.isShowing());
    }

    @Test
    public void silentHostShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        // Every request now gets a 404, so the lookup finds no status.
        reply = "";
        Radio262721 screen = open(new String[] {base + "/stream"}, new String[] {"LIVE_STREAM"}, null);
        askTrackInfo(screen, 0);
        assertEquals("T0|D0", infoShown());
        ShadowDialog.getLatestDialog().cancel();
        askTrackInfo(screen, 0);
        assertEquals("T0|D0", infoShown());
        ShadowDialog.getLatestDialog().cancel();
        controller.recreate();
        host.run();
        askTrackInfo(controller.get(), 0);
        assertEquals("T0|D0", infoShown());
        // Three asks, one of them after recreation, reach the host only once, so the failed
        // lookup's result is reused instead of fetched again.
        assertEquals(1, asked.get());
    }

    @Test
    public void filesShowTheirTags() throws Exception {
        // Tags are keyed by the data source string, so they must match the playlist's file
        // addresses exactly.
        ShadowMediaMetadataRetriever.addMetadata(base + "/a.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(base + "/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(base + "/a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(base + "/a.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(base + "/b.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "");
        ShadowMediaMetadataRetriever.addMetadata(base + "/b.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Radio262721 screen = open(new String[] {base + "/a.mp3", base + "/b.mp3", "missing.mp3"},
                new String[] {"REMOTE_FILE", "REMOTE_FILE", "ASSET"}, null);
        askTrackInfo(screen, 0);
        assertEquals("Song|Singer|Album|1999|D0", infoShown());
        ShadowDialog.getLatestDialog().cancel();
        askTrackInfo(screen, 1);
        // An empty tag title falls back to the playlist title T1, and the missing artist and album
        // rows stay hidden.
        assertEquals("T1|2001|D1", infoShown());
        ShadowDialog.getLatestDialog().cancel();
        askTrackInfo(screen, 2);
        // An asset that does not exist gives no tags, only the playlist title and description.
        assertEquals("T2|D2", infoShown());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws Exception {
        // A count of 1 holds the host's reply, so the cancel below lands while the lookup is still
        // running.
        release = new CountDownLatch(1);
        Radio262721 screen = open(new String[] {base + "/stream"}, new String[] {"LIVE_STREAM"}, null);
        Dialog progress = askTrackInfo(screen, 0);
        TrackInfoTask<?, ?> lookup = screen.infoTask;
        progress.cancel();
        Host.idle();
        // Cancelling the progress dialog must cancel the running task.
        assertTrue(lookup.isCancelled());
        release.countDown();
        await(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After the held reply arrives and the task finishes, no info dialog appears and the
        // latest dialog is still the cancelled progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
    }

    @Test
    public void infoDialogComesBackAfterRotation() throws Exception {
        Radio262721 screen = open(new String[] {base + "/stream"}, new String[] {"LIVE_STREAM"},
                "line\n".repeat(80));
        askTrackInfo(screen, 0);
        String shown = infoShown();
        ScrollView scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        scroll.scrollTo(0, 200);
        assertEquals(200, scroll.getScrollY());
        controller.recreate();
        host.run();
        assertEquals(shown, infoShown());
        ScrollView restored = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // A new ScrollView at the same offset shows that the dialog was rebuilt and its scroll
        // position restored after recreation.
        assertTrue(restored != scroll);
        assertEquals(200, restored.getScrollY());
    }
}
