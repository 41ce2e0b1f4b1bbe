/*
 * Runs MetadataLoadTask against a local HttpServer and checks what it hands to its FetchListener.
 * Each test gets a server on a free loopback port, and serve installs a fixed HTML response for
 * one path. load builds a stream URL on that server, blocks on the task and then drains the main
 * looper so the listener callbacks arrive. The tests expect the status page to be read from
 * /7.html whatever the stream path is, and expect failures to be reported with negative codes plus
 * the shared empty ShoutcastInfo.
 */
package com.lorvedex.bestlagureligiopick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MetadataLoadTaskTest {
    private HttpServer server;
    private final List<String> errors = new ArrayList<>();
    private final List<ShoutcastInfo> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, read back with getAddress, and backlog 0 uses
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, int status, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // The length is the exact byte count of the UTF-8 body, so the response is sent with a
            // fixed Content-Length.
            exchange.sendResponseHeaders(status, bytes.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** Runs the task on a stream of the local server as a screen does and waits for its result. */
    private void load(String streamPath) throws Exception {
        MetadataLoadTask task = new MetadataLoadTask(new MetadataLoadTask.FetchListener() {
            @Override
            public void onResult(ShoutcastInfo info) {
                results.add(info);
            }

            @Override
            public void onError(String uri, int code) {
                errors.add(uri + " " + code);
            }
        });
        // The URL path is the stream path, and only /7.html is served, so the task is expected to
        // request the status page next to the stream on the same host.
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + streamPath);
        task.get(10, TimeUnit.SECONDS);
        // AsyncTask posts onPostExecute to the main looper, so the listener runs only when the
        // looper is drained.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void readsTheStatusFromTheServers7Html() throws Exception {
        // The fields are expected in this order: current 12, status 1, peak 40, max 100, unique 9,
        // bitrate 128, then the title, which keeps its own comma and has &amp; decoded to &.
        serve("/7.html", 200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,9,128,Opick - Rapuh, Live &amp; Akustik</body></html>");

        load("/;stream.mp3");

        assertEquals(0, errors.size());
        ShoutcastInfo info = results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Opick - Rapuh, Live & Akustik", info.getSongTitle());
    }

    @Test
    public void aServerWithoutA7HtmlPageIsReportedWithTheCodesTheScreensRemember() throws Exception {
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        // This page returns 200 but holds no comma-separated status line, which is expected to
        // give code -3.
        serve("/7.html", 200, "<html><body><h1>Icecast2 Status</h1></body></html>");
        load("/live");
        // With the context removed, HttpServer answers 404, which is expected to give code -1.
        server.removeContext("/7.html");
        load("/live");

        assertEquals(List.of(stream + " -3", stream + " -1"), errors);
        // Even after an error the result callback is expected to get the shared empty instance,
        // compared by identity.
        assertSame(ShoutcastInfo.empty(), results.get(0));
        assertSame(ShoutcastInfo.empty(), results.get(1));
    }
}
