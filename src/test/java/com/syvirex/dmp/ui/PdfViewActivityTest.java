package com.syvirex.dmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;
import com.syvirex.dmp.R;
import com.zalnolin.jreader.pdf.ShadowPdfProcessor;
import com.zalnolin.jreader.views.ReaderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfProcessor.class)
public class PdfViewActivityTest {
    // two pages of 200 x 300 points
    private static final String PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>>endobj\n"
            + "4 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>>endobj\n"
            + "trailer<</Root 1 0 R>>\n%%EOF\n";

    private HttpServer server;
    private String base;
    private final AtomicInteger pdfRequests = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = PDF.getBytes(StandardCharsets.ISO_8859_1);
            boolean found = exchange.getRequestURI().getPath().equals("/doc.pdf");
            if (found) pdfRequests.incrementAndGet();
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

    private PdfViewActivity open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfViewActivity.class).putExtra("remoteUrlOfPdf", base + path);
        return Robolectric.buildActivity(PdfViewActivity.class, intent).setup().get();
    }

    private static ReaderView readerOf(Activity activity) {
        ViewGroup launcher = activity.findViewById(R.id.relativeLancherContaier);
        for (int i = 0; i < launcher.getChildCount(); i++)
            if (launcher.getChildAt(i) instanceof ReaderView)
                return (ReaderView) launcher.getChildAt(i);
        return null;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadsThePdfOnceAndOpensItFromTheCacheTheSecondTime() throws Exception {
        PdfViewActivity first = open("/doc.pdf");
        waitFor(() -> readerOf(first) != null);
        assertEquals(2, readerOf(first).getAdapter().getCount());

        PdfViewActivity second = open("/doc.pdf");
        assertNotNull(readerOf(second));
        assertEquals(1, pdfRequests.get());
    }

    @Test
    public void aFailedDownloadShowsTheErrorMessage() throws Exception {
        PdfViewActivity activity = open("/missing.pdf");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.pdf_error), shadowOf(dialog).getMessage().toString());
    }
}
