/*
 * Drives AudioCacheService, AudioCacheLoader and FileDownloader through intents against a JDK
 * HttpServer on loopback, which counts requests and answers each path with a short body naming it,
 * or a long slow body for paths under /slow. Every cache and downloader broadcast lands in heard,
 * read back by action through last and extra. Assertions follow start directly, relying on
 * host.run to carry each job through; endings that come later are awaited with waitFor.
 */
package com.britero.HolaComoEstas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The audio cache's jobs, started by intent as the system would, against a download server on
 * loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix of every action, extra and broadcast name the tested services use.
     */
    static final String P = "com.britero.HolaComoEstas.";
    /**
     * 8 << 20 is 8388608 bytes, or 256 pieces of 32768, so with 2 ms per piece the body lasts at
     * least about half a second.
     */
    static final int SLOW = 8 << 20;
    final Host host = new Host();
    final List<Intent> heard = new ArrayList<>();
    /**
     * Counts every HTTP request, so a test can prove a cached or kept file caused no download.
     */
    final AtomicInteger requests = new AtomicInteger();
    HttpServer server;
    String base;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port; base reads it back once the server is started.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            byte[] body = ("audio of " + path).getBytes();
            boolean slow = path.startsWith("/slow");
            // A slow reply announces all SLOW bytes up front, so the client keeps reading until it
            // is cancelled or the body ends.
            exchange.sendResponseHeaders(200, slow ? SLOW : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!slow) out.write(body);
                // A long body, a piece every 2 ms, so that a download lasts while it is cancelled.
                for (int sent = 0; slow && sent < SLOW; sent += 32768) {
                    out.write(new byte[32768]);
                    Thread.sleep(2);
                }
            } catch (IOException | InterruptedException stopped) {
            }
        });
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Listens for the cache service's and the downloader's broadcasts together, each name
        // prefixed with P.
        for (String a : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.LOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"}) {
            filter.addAction(P + a);
        }
        // An intent's categories must all be in the filter, so this lets broadcasts carrying the
        // default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * An AudioCacheService intent whose action is AudioCache.action. plus the given name, with one
     * string extra.
     */
    Intent cache(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value);
    }

    Intent fetch(String url, String path) {
        return new Intent(host.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.TO_PATH", path);
    }

    void start(Intent intent) {
        host.start(intent);
        host.run();
    }

    /** Saves the cache under that name and loads it back, which makes it the current file. */
    void makeCurrent(String name) {
        start(cache("SAVE_CACHE", "FILENAME", name));
        start(cache("LOAD_CACHE", "FILENAME", name));
    }

    /** The service ends, and with its process the maps it kept by name. */
    void restart(String name) {
        host.services.remove(AudioCacheService.class.getName()).destroy();
        // Dropping the map kept under this name means a later load has to come from the saved
        // file.
        AudioCacheService.putCacheMap(name, null);
    }

    /**
     * Scans all of heard so the latest broadcast with that action wins; null when none was heard.
     */
    Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : heard) if (intent.getAction().equals(P + broadcast)) found = intent;
        return found;
    }

    String extra(String broadcast, String extra) {
        // Throws NullPointerException when no such broadcast was heard, which fails the test at
        // that point.
        return last(broadcast).getStringExtra(P + "extra." + extra);
    }

    AudioCacheService service() {
        return host.service(AudioCacheService.class).get();
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s, idling the main looper so posted broadcasts
     * arrive; on timeout it returns and the next assertion fails.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idle();
        }
    }

    boolean saved(String name, String url) throws IOException {
        // Reads the map back from the file on disk, not from the service, so it shows what was
        // actually saved.
        return AudioCacheMap.read(host.app.getFileStreamPath(name), 9).isCached(url);
    }

    @Test
    public void downloadFillsTheCacheAndSavesIt() throws Exception {
        makeCurrent("d.json");
        String url = base + "/a.mp3";
        // Sent when the download ends with AUTOPLAY set; the last assertion finds it as the app's
        // first broadcast.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), 0);
        start(cache("DOWNLOAD", "FROM_URI", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));

        File file = new File(extra("AudioCache.broadcast.DOWNLOADED", "TO_PATH"));
        assertEquals(service().getCacheDirectory(), file.getParent());
        assertEquals("audio of /a.mp3", new String(Files.readAllBytes(file.toPath())));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service().getItem(url).state);
        assertTrue(service().isCached(url));
        assertTrue(shadowOf(service()).isForegroundStopped());
        assertTrue(saved("d.json", url));
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cachedUrlIsAnsweredWithoutARequestWhileItsFileIsThere() throws Exception {
        String url = base + "/b.mp3";
        start(cache("DOWNLOAD", "FROM_URI", url));
        // The second request is answered from the cache: ALREADY_IN_CACHE carries the same path
        // and the server saw one request.
        start(cache("DOWNLOAD", "FROM_URI", url));
        String path = extra("AudioCache.broadcast.DOWNLOADED", "TO_PATH");
        assertEquals(path, extra("AudioCache.broadcast.ALREADY_IN_CACHE", "TO_PATH"));
        assertEquals(1, requests.get());
        assertTrue(shadowOf(service()).isForegroundStopped());

        new File(path).delete();
        // With the file gone the cache entry no longer counts, and the URL is fetched again,
        // making two requests.
        start(cache("DOWNLOAD", "FROM_URI", url));
        assertEquals(2, requests.get());
    }

    @Test
    public void deleteRemovesTheFileFromTheCache() throws Exception {
        String url = base + "/c.mp3";
        start(cache("DOWNLOAD", "FROM_URI", url));
        File file = new File(service().getItemPath(url));
        start(cache("DELETE", "FROM_URI", url));
        waitFor(() -> last("AudioCache.broadcast.DELETED") != null);

        assertEquals(file.getPath(), extra("AudioCache.broadcast.DELETED", "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service().isCached(url));

        // The service ends before the delete does: the delete is still recorded and broadcast.
        String other = base + "/e.mp3";
        start(cache("DOWNLOAD", "FROM_URI", other));
        assertTrue(service().deleteItem(other));
        host.services.remove(AudioCacheService.class.getName()).destroy();
        waitFor(() -> other.equals(extra("AudioCache.broadcast.DELETED", "FROM_URI")));
        assertEquals(other, extra("AudioCache.broadcast.DELETED", "FROM_URI"));
    }

    @Test
    public void cacheSurvivesASaveAndALoad() throws Exception {
        String url = base + "/s.mp3";
        start(cache("DOWNLOAD", "FROM_URI", url));
        String path = service().getItemPath(url);
        start(cache("SAVE_CACHE", "FILENAME", "s.json"));
        assertEquals("s.json", extra("AudioCache.broadcast.SAVED", "FILENAME"));

        restart("s.json");
        start(cache("LOAD_CACHE", "FILENAME", "s.json"));
        assertEquals("s.json", extra("AudioCache.broadcast.LOADED", "FILENAME"));
        assertTrue(service().isCached(url));
        assertEquals(path, service().getItemPath(url));
        // A repeat load of the same file must broadcast LOADED again.
        heard.clear();
        start(cache("LOAD_CACHE", "FILENAME", "s.json"));
        assertEquals("s.json", extra("AudioCache.broadcast.LOADED", "FILENAME"));
    }

    @Test
    public void onlyIfChangedSavesAfterAChange() throws Exception {
        start(cache("SAVE_CACHE", "FILENAME", "o.json"));
        Intent ifChanged = cache("SAVE_CACHE", "FILENAME", "o.json").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        heard.clear();
        // Nothing changed since the first save, so ONLY_IF_CHANGED writes nothing and no SAVED is
        // broadcast.
        start(ifChanged);
        assertNull(last("AudioCache.broadcast.SAVED"));
        String url = base + "/o.mp3";
        start(cache("DOWNLOAD", "FROM_URI", url));
        // o.json was never loaded, so the download alone does not write it; the next
        // ONLY_IF_CHANGED save does.
        assertFalse(saved("o.json", url));
        start(ifChanged);
        assertTrue(saved("o.json", url));
    }

    @Test
    public void mergeLoadFoldsAnotherFileInAndDeletesIt() throws Exception {
        String other = base + "/m1.mp3", mine = base + "/m2.mp3";
        start(cache("DOWNLOAD", "FROM_URI", other));
        start(cache("SAVE_CACHE", "FILENAME", "m.json"));
        // m1 now lives only in m.json, and m2 only in memory, until the merge.
        restart("m.json");
        start(cache("DOWNLOAD", "FROM_URI", mine));
        // A template copied with new Intent(merge) for each use, so each run carries its own
        // FILENAME.
        Intent merge = new Intent(host.app, AudioCacheLoader.class).putExtra(P + "extra.MERGE_AND_DELETE", true);
        start(new Intent(merge).putExtra(P + "extra.FILENAME", "m.json"));

        assertEquals("m.json", extra("AudioCache.broadcast.LOADED", "FILENAME"));
        assertTrue(service().isCached(other) && service().isCached(mine));
        waitFor(() -> !host.app.getFileStreamPath("m.json").exists());
        assertFalse(host.app.getFileStreamPath("m.json").exists());

        start(new Intent(merge).putExtra(P + "extra.FILENAME", "gone.json"));
        // A missing file is remembered in the service's preferences under notfound_ plus its name.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone.json", false));
    }

    @Test
    public void downloadEndingAfterTheFileChangedIsRecordedInItsOwnFile() throws Exception {
        makeCurrent("a.json");
        String url = base + "/u.mp3";
        host.start(cache("DOWNLOAD", "FROM_URI", url));
        // getNextStartedService takes the started service intent, which is started again only once
        // b.json is current.
        Intent download = shadowOf(host.app).getNextStartedService();
        makeCurrent("b.json");
        host.start(download);
        // What the download's end started: the save of b.json and the updater of a.json, whose
        // answer is broadcast as DOWNLOADED.
        heard.clear();
        host.run();

        // The download began while a.json was current, so its entry lands in a.json even though
        // b.json is current now.
        assertTrue(saved("a.json", url));
        assertEquals(url, extra("AudioCache.broadcast.DOWNLOADED", "FROM_URI"));
    }

    @Test
    public void downloaderRefusesHtmlAndBadRequestsAndKeepsFiles() throws Exception {
        File file = new File(host.app.getFilesDir(), "x.mp3");
        // text/html is in the unacceptable list, so the reply is refused with ERROR and no file is
        // left.
        host.start(fetch(base + "/p.html", file.getPath()).putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES",
                new ArrayList<>(Collections.singletonList("text/html"))));
        assertEquals(base + "/p.html", extra("FileDownloader.broadcast.ERROR", "FROM_URI"));
        assertFalse(file.exists());

        host.start(new Intent(host.app, FileDownloader.class).putExtra(P + "extra.TO_PATH", file.getPath()));
        assertEquals(host.app.getString(R.string.error_invalid_parameters), extra("FileDownloader.broadcast.ERROR", "ERROR_MESSAGE"));

        Files.write(file.toPath(), "kept".getBytes());
        // OVERWRITE false with the file present: DOWNLOADED is sent, the bytes are kept, and only
        // the earlier p.html request was made.
        host.start(fetch(base + "/x.mp3", file.getPath()).putExtra(P + "extra.OVERWRITE", false));
        assertEquals(file.getPath(), extra("FileDownloader.broadcast.DOWNLOADED", "TO_PATH"));
        assertEquals("kept", new String(Files.readAllBytes(file.toPath())));
        assertEquals(1, requests.get());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        File file = new File(host.app.getFilesDir(), "slow.mp3");
        // Built through Robolectric so the test chooses start ids and when the service is
        // destroyed.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        downloader.withIntent(fetch(url, file.getPath())).startCommand(0, 1);
        // Waits, up to about 5 s, until the server has the request, so the cancel hits a running
        // download.
        for (int i = 0; i < 500 && requests.get() == 0; i++) Thread.sleep(10);
        // Start id 2 carries CANCEL for the same URL the running job fetches.
        downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url)).startCommand(0, 2);
        // The service stopped itself: the system destroys it, and its worker ends the download.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        Thread worker = Host.worker(downloader.get()).getThread();
        downloader.destroy();
        worker.join(10000);
        Host.idle();

        assertEquals(P + "FileDownloader.broadcast.CANCELLED", heard.get(heard.size() - 1).getAction());
        assertNull(last("FileDownloader.broadcast.DOWNLOADED"));
        assertNull(last("FileDownloader.broadcast.ERROR"));
        assertTrue(file.length() < SLOW);
    }

    @Test
    public void pastItsBoundTheCacheDropsItsOldestEntry() throws Exception {
        String first = base + "/first.mp3";
        start(cache("DOWNLOAD", "FROM_URI", first));
        File file = new File(service().getItemPath(first));
        // The first entry plus getMaxCacheSize more puts the cache one past its bound, so first is
        // dropped.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize(); i++) {
            host.start(cache("DOWNLOAD", "FROM_URI", base + "/" + i + ".mp3"));
        }
        assertEquals(first, extra("AudioCache.broadcast.DELETED", "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service().hasItem(first));
    }

    @Test
    public void boundSparesPinnedAndNewEntries() throws Exception {
        List<String> dropped = new ArrayList<>();
        // A bound of 1; the listener records each dropped key with its success, as in btrue.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> dropped.add(key + success));
        File file = new File(host.app.getFilesDir(), "b.mp3");
        Files.write(file.toPath(), new byte[1]);
        // a gets only a level and b a path to a real file; both stay while the map holds two.
        map.setLevel("a", 1);
        map.setPath("b", file.getPath());
        assertTrue(map.hasItem("a") && map.hasItem("b"));
        // Adding c drops b alone, the entry with a path, deleting its file; a and c both stay.
        map.setState("c", CacheItem.CacheState.QUEUED);
        assertEquals(Collections.singletonList("btrue"), dropped);
        assertFalse(file.exists());
        assertTrue(map.hasItem("a") && map.hasItem("c"));
    }
}
