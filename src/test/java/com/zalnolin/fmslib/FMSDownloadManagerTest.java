/*
 * Exercises FMSDownloadManager against a local HttpServer that answers only /asset.txt. Each test
 * queues one download through the shared manager and blocks until the Recorder sees completion or
 * an exception. It then checks the recorded callbacks and the target file.
 */
package com.zalnolin.fmslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FMSDownloadManagerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free loopback port; base is built from the bound address
        // afterwards so that requests reach it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = "asset content".getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/asset.txt");
            // A length of -1 tells HttpServer there is no body, so the 404 answer carries none;
            // the 200 answer declares the 13 bytes written below.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(bytes);
            }
        });
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The latch opens on completion or on an exception, so a failed download also releases the
     * waiter. The fields are plain, but writes made before countDown are visible once await
     * returns.
     */
    private static class Recorder extends FMSDownloadManager.FMSDownloadManagerSimpleCallbackHandler {
        final CountDownLatch done = new CountDownLatch(1);
        long loaded;
        boolean completed;
        Exception exception;

        @Override public void progressHandler(long bytesLoaded, long bytesTotal) { loaded = bytesLoaded; }
        @Override public void completionHandler() { completed = true; done.countDown(); }
        @Override public void exceptionHandler(Exception e) { exception = e; done.countDown(); }
    }

    private Recorder download(String path, File target) throws Exception {
        Recorder recorder = new Recorder();
        FMSDownloadManager.sharedDownloadManager().addDownloads(List.of(new FMSDownloadManager.FMSDownload(
                Uri.parse(base + path), Uri.fromFile(target), 1, null, recorder)));
        // If neither callback comes within 10 seconds, the test fails here instead of reading
        // unset fields.
        assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
        return recorder;
    }

    @Test
    public void aDownloadWritesTheFileAndCompletes() throws Exception {
        // The sub folder is not created beforehand, so a pass also shows that the download makes
        // missing parent folders.
        File target = new File(folder.getRoot(), "sub/asset.txt");
        Recorder recorder = download("/asset.txt", target);

        assertTrue(recorder.completed);
        // 13 is the UTF-8 length of "asset content" and is the last progress value reported, since
        // each report overwrites loaded.
        assertEquals(13, recorder.loaded);
        assertEquals("asset content", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aMissingFileFailsWithAnException() throws Exception {
        File target = new File(folder.getRoot(), "missing.txt");
        Recorder recorder = download("/missing.txt", target);

        assertFalse(recorder.completed);
        assertNotNull(recorder.exception);
        // A 404 must leave no file at the target.
        assertFalse(target.exists());
    }
}
