package com.zalnolin.jreader.bll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;
import com.zalnolin.jreader.controls.JRIssue;
import com.zalnolin.jreader.pdf.PDFRenderManager;
import com.zalnolin.jreader.pdf.ShadowPdfProcessor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfProcessor.class)
public class PdfHelperTest {
    // two pages of 200 x 300 points
    private static final String PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>>endobj\n"
            + "4 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>>endobj\n"
            + "trailer<</Root 1 0 R>>\n%%EOF\n";

    private HttpServer server;
    private String base;
    private final AtomicInteger requests = new AtomicInteger();
    private Activity activity;
    private File cache;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = PDF.getBytes(StandardCharsets.ISO_8859_1);
            boolean found = exchange.getRequestURI().getPath().equals("/doc.pdf");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(bytes);
            }
        });
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cache = new File(activity.getCacheDir(), "jreaderCache");
        cache.mkdirs();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private JRIssue download(String path) throws InterruptedException {
        AtomicReference<JRIssue> done = new AtomicReference<>();
        new PdfHelper(activity).startDownloadShortly(new JRIssue(base + path, cache.getAbsolutePath(), null), done::set);
        for (int i = 0; i < 400 && done.get() == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(done.get());
        return done.get();
    }

    @Test
    public void downloadsThePdfIntoTheCacheAndOpensIt() throws Exception {
        JRIssue issue = download("/doc.pdf");
        File pdf = new File(cache, issue.getUniqueid() + ".pdf");
        assertTrue(pdf.exists());
        assertEquals(1, requests.get());

        PDFRenderManager core = new PdfHelper(activity).getPdfCore(pdf.getAbsolutePath());
        assertEquals(2, core.countPages());
        assertEquals(300f, core.getPageSize(1).y, 0f);
    }

    @Test
    public void aFailedDownloadLeavesNoFile() throws Exception {
        JRIssue issue = download("/missing.pdf");
        assertFalse(new File(cache, issue.getUniqueid() + ".pdf").exists());
        assertEquals(0, cache.list().length);
    }
}
