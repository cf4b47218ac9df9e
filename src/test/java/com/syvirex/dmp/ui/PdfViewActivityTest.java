/*
 * Drives the PDF viewer under Robolectric against the content server of the rule below. An
 * installed topic is opened, its figure link is followed, and the PDF link in the figure's HTML is
 * followed to start PdfViewActivity. The same link is opened twice to show that the second open
 * reuses the cached file. A link to a PDF the server lacks then shows the error dialog. The
 * helpers share one pattern: drain the queue of started intents, feed a URL to the WebView's
 * client, idle the main looper, and build the viewer from the intent that was started.
 */
package com.syvirex.dmp.ui;

import static com.syvirex.dmp.ui.DMPTestLauncher.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.ui.controllers.vReader.DocumentWebViewClient;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;
import com.syvirex.dmp.ui.fragments.DMPDocumentFragment;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.jreader.pdf.ShadowPdfProcessor;
import com.zalnolin.jreader.views.ReaderView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.ContentServerRule;

/**
 * Robolectric replaces the reader's PDF processor with ShadowPdfProcessor for this class.
 */
@RunWith(DMPAppTestRunner.class)
@Config(shadows = ShadowPdfProcessor.class)
public class PdfViewActivityTest {

    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void aPdfLinkOpensTheViewerDownloadingOnceAndAFailedDownloadShowsTheMessage() throws Exception {
        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutFullInstall);
        activity.openDocumentWithAnchorTitleAndSearchTerm(new DMPDocumentId(DMPApplication.getInstance().getDefaultContentId(), "T900301"), null, null, null, false, null);
        DMPTestLauncher.waitUntil(() -> top(activity) instanceof DMPArticleFragment, "the topic");
        // the topic's figure, whose source links to the guideline PDF
        follow(((DMPArticleFragment) top(activity)).mWebview, "dmpe://I900302");
        DMPTestLauncher.waitUntil(() -> top(activity) instanceof DMPDocumentFragment, "the figure");
        WebView figure = find(top(activity).getView(), WebView.class);
        // Takes the first href ending in .pdf from the HTML the figure last loaded through
        // loadDataWithBaseURL; group 1 is the link without its quotes.
        Matcher link = Pattern.compile("href=\"([^\"]+\\.pdf)\"").matcher(shadowOf(figure).getLastLoadDataWithBaseURL().data);
        assertTrue("the figure links to a PDF", link.find());

        // first time: downloaded into the cache; the pages turn
        PdfViewActivity viewer = openPdf(activity, figure, link.group(1));
        // The reader view appears only once the PDF is ready, so the test waits for it before
        // counting pages.
        DMPTestLauncher.waitUntil(() -> readerOf(viewer) != null, "the pages");
        assertEquals(2, readerOf(viewer).getAdapter().getCount());
        viewer.findViewById(R.id.ImageButton01_next).performClick();
        assertEquals(1, readerOf(viewer).getDisplayedViewIndex());
        viewer.findViewById(R.id.ImageButton01_previus).performClick();
        assertEquals(0, readerOf(viewer).getDisplayedViewIndex());
        // Only .pdf files in the reader's cache folder are counted, so exactly one file means the
        // first open wrote one copy.
        File[] cached = new File(activity.getCacheDir(), "jreaderCache").listFiles((dir, name) -> name.endsWith(".pdf"));
        assertEquals(1, cached.length);
        // Stamps the cached copy with a marker time; a second download would rewrite the file and
        // change it, so 1000 surviving the second open shows the cache was used.
        assertTrue(cached[0].setLastModified(1000L));

        // second time: opened from the cache at once, not downloaded again
        PdfViewActivity again = openPdf(activity, figure, link.group(1));
        assertNotNull(readerOf(again));
        assertEquals(1000L, cached[0].lastModified());

        // a PDF the server does not have
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the viewers started above
        }
        ((DocumentWebViewClient) shadowOf(figure).getWebViewClient()).startPDFActivity(activity, link.group(1).replaceFirst("[^/]+$", "missing.pdf"));
        PdfViewActivity failed = Robolectric.buildActivity(PdfViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        DMPTestLauncher.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "the error message");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(failed.getString(R.string.pdf_error), shadowOf(dialog).getMessage().toString());
    }

    private static FMSFragment top(DMPMainActivity activity) {
        return activity.getNavigationController().getTopFragment();
    }

    /** The figure's WebView following the link: the client checks the content type, then starts the viewer. */
    private static PdfViewActivity openPdf(DMPMainActivity activity, WebView figure, String url) throws Exception {
        // Each getNextStartedActivity call removes one intent, so this empty loop drains the queue
        // and the checks below see only the intent that following the link starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // what the app started before
        }
        follow(figure, url);
        DMPTestLauncher.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, "the viewer's intent");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(intent.toString(), PdfViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PdfViewActivity.class, intent).setup().get();
    }

    /**
     * Feeds a main-frame GET with a user gesture to the WebView's client, as a tapped link would,
     * then idles the main looper so work the client posted runs before returning.
     */
    private static void follow(WebView webView, String url) {
        Uri uri = Uri.parse(url);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ReaderView readerOf(Activity activity) {
        // The reader view sits inside the viewer's container layout; the tests treat null as not
        // yet loaded.
        return find(activity.findViewById(R.id.relativeLancherContaier), ReaderView.class);
    }
}
