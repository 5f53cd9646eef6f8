package com.britero.HolaComoEstas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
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
import java.lang.reflect.Field;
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
    static final String P = "com.britero.HolaComoEstas.";
    static final int SLOW = 8 << 20;
    final Host host = new Host();
    final List<Intent> heard = new ArrayList<>();
    final AtomicInteger requests = new AtomicInteger();
    HttpServer server;
    String base;

    @Before
    public void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            byte[] body = ("audio of " + path).getBytes();
            boolean slow = path.startsWith("/slow");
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
        for (String a : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.LOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"}) {
            filter.addAction(P + a);
        }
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

    Intent cache(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value);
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
        AudioCacheService.putCacheMap(name, null);
    }

    Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : heard) if (intent.getAction().equals(P + broadcast)) found = intent;
        return found;
    }

    String extra(String broadcast, String extra) {
        return last(broadcast).getStringExtra(P + "extra." + extra);
    }

    AudioCacheService service() {
        return host.service(AudioCacheService.class).get();
    }


    boolean saved(String name, String url) throws IOException {
        return AudioCacheMap.read(host.app.getFileStreamPath(name), 9).isCached(url);
    }

    @Test
    public void downloadFillsTheCacheAndSavesIt() throws Exception {
        makeCurrent("d.json");
        String url = base + "/a.mp3";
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
    }

    @Test
    public void downloadEndingAfterTheFileChangedIsRecordedInItsOwnFile() throws Exception {
        makeCurrent("a.json");
        String url = base + "/u.mp3";
        host.start(cache("DOWNLOAD", "FROM_URI", url));
        Intent download = shadowOf(host.app).getNextStartedService();
        makeCurrent("b.json");
        host.start(download);
        // What the download's end started: the save of b.json and the updater of a.json, whose
        // answer is broadcast as DOWNLOADED.
        heard.clear();
        host.run();

        assertTrue(saved("a.json", url));
        assertEquals(url, extra("AudioCache.broadcast.DOWNLOADED", "FROM_URI"));
    }
}
