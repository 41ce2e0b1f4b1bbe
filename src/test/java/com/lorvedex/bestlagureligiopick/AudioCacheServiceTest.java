/*
 * Tests AudioCacheService by calling onStartCommand directly against a local HttpServer that
 * serves bytes in 1 KB chunks. A receiver collects the cache's local broadcasts, keeping only each
 * action's last part. await repeatedly runs the services the cache starts, idles the main looper
 * and polls a condition, failing after 10 seconds. The tests cover download, index reload and
 * delete; a rejected HTML answer; and cancelling a download while it is still being served.
 */
package com.lorvedex.bestlagureligiopick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the actions and extras the tests build and match.
     */
    private static final String P = "com.lorvedex.bestlagureligiopick.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so later starts reach the same running instance.
     */
    private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Written by the server's handler threads and read by the test thread, hence atomic; it counts
     * chunks across every path served.
     */
    private final AtomicInteger chunksSent = new AtomicInteger();
    private HttpServer server;
    private AudioCacheService cache;
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which serve reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // The service is only created, not started; command feeds it intents one at a time.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent that carries a category matches only a filter listing that category, so the
        // default category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the last part of the action, such as SAVED, for the checks.
                broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadIndexesTheTrackWhichDeleteRemoves() throws Exception {
        byte[] track = new byte[100000];
        // One nonzero byte in the middle makes the byte-for-byte comparison sensitive to lost or
        // shifted data; 100000 bytes go out as 97 full chunks and one of 672.
        track[12345] = 7;
        String uri = serve("/music/song.mp3", "audio/mpeg", track, 0);
        // Names the index file that the loader reads back below.
        cache.selectCache("audio_cache.dat");

        command("DOWNLOAD", uri);
        // The reload below reads the index file, so the test waits for SAVED.
        await(() -> broadcasts.contains("SAVED"));
        String path = cache.getItemPath(uri);
        assertEquals(new File(cache.getCacheDirectory()), new File(path).getParentFile());
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        assertTrue(cache.getCacheItem(uri).pinned);

        // Clearing the registered map makes getCacheMap return null until the loader has read the
        // file, so the next wait proves a load from disk.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        Robolectric.buildService(AudioCacheLoader.class).create()
                .withIntent(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "audio_cache.dat"))
                .startCommand(0, 1);
        await(() -> AudioCacheService.getCacheMap("audio_cache.dat") != null);
        CacheItem indexed = AudioCacheService.getCacheMap("audio_cache.dat").getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, indexed.state);
        assertEquals(path, indexed.fileName);

        // Already cached: no new download, and the download notification is not put up again
        command("DOWNLOAD", uri);
        await(() -> broadcasts.contains("ALREADY_IN_CACHE"));
        // The second request must not bring the foreground notification back.
        assertTrue(shadowOf(cache).isForegroundStopped());

        command("DELETE", uri);
        await(() -> broadcasts.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isItemCached(uri));
    }

    @Test
    public void htmlAnswerEndsInErrorAndNoCachedFile() throws Exception {
        // A 200 answer with an HTML content type is expected to end in ERROR.
        String uri = serve("/music/song.mp3", "text/html; charset=utf-8", "<html>Not here</html>".getBytes(), 0);

        command("DOWNLOAD", uri);
        await(() -> broadcasts.contains("ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
        // An empty cache directory shows that no partial or rejected file is left behind.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void cancelStopsASlowDownload() throws Exception {
        // 400 chunks, 50 ms apart: the whole download would take 20 s, twice await's limit
        String uri = serve("/music/long.mp3", "audio/mpeg", new byte[400 * 1024], 50);

        command("DOWNLOAD", uri);
        // Waiting for three chunks makes sure the transfer is under way before it is cancelled.
        await(() -> chunksSent.get() >= 3);
        cache.cancelDownload(uri);
        await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        // Cancelling must also remove whatever was already written.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    /** Serves body at path in 1 KB chunks, pausing between them; returns the uri. */
    private String serve(String path, String contentType, byte[] body, long pauseMillis) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Content-Length is the full body size, so the client knows the whole length up front.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int offset = 0; offset < body.length; offset += 1024) {
                    // The last chunk may be shorter; for 100000 bytes the final write at offset
                    // 99328 sends 672.
                    out.write(body, offset, Math.min(1024, body.length - offset));
                    out.flush();
                    chunksSent.incrementAndGet();
                    // A pause of 0 just yields, so fast tests send without delay.
                    Thread.sleep(pauseMillis);
                }
            } catch (IOException e) {
                // the client went away
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the server thread can see it.
                Thread.currentThread().interrupt();
            }
        });
        // The uri uses the port the server was actually given.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void command(String action, String uri) {
        // Each command gets a new start id, as the system would give.
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri), 0, ++startId);
    }

    /** Runs the services the cache starts, as the system would, until done. */
    private void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent started;
            // Drains every service start Robolectric recorded, starting each class once and
            // sending every intent to its controller.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                if (!workers.containsKey(name)) {
                    workers.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                }
                workers.get(name).withIntent(started).startCommand(0, ++startId);
            }
            // Delivers the broadcasts and main-thread work queued by the services and background
            // threads.
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            // Fails with a timed out message once the 10-second deadline has passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A short sleep gives the download threads and the server time to make progress
            // between polls.
            Thread.sleep(10);
        }
    }
}
