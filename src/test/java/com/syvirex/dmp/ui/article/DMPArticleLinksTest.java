/*
 * Follows links from inside a topic's page after a full install and checks where each one leads. A
 * dmpr link with a numeric id and a dmpe link with a topic id both open the linked article with
 * its anchor. An https link leaves the app through an ACTION_VIEW intent, and a dmpe link to an
 * image id opens a document screen that shows the figure and its source. After each link the test
 * pops back, so the next one starts from the same article. Last, a topic on the server's exclusion
 * list does not open.
 */
package com.syvirex.dmp.ui.article;

import static com.syvirex.dmp.ui.article.ArticleScreen.follow;
import static com.syvirex.dmp.ui.article.ArticleScreen.html;
import static com.syvirex.dmp.ui.article.ArticleScreen.open;
import static com.syvirex.dmp.ui.article.ArticleScreen.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.syvirex.dmp.ui.DMPAppTestRunner;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;
import com.syvirex.dmp.ui.fragments.DMPDocumentFragment;
import com.zalnolin.fmslib.ui.FMSFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class DMPArticleLinksTest {

    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void linksOpenTopicsFiguresAndTheWebButNotExcludedTopics() throws Exception {
        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutFullInstall);
        // Waits until the server's category exclusions include T900300, so the final check runs
        // against the exclusion list that has been loaded.
        DMPTestLauncher.waitUntil(() -> DMPApplication.getInstance().getCategoryExclusions().contains("T900300"), "the server's exclusions");
        DMPArticleFragment article = open(activity, "T900301", "Direct oral anticoagulants");
        WebView page = article.mWebview;

        // 16777217 is (1 << 24) | 1, the numeric form that leads to T900001; its anchor reaches
        // the article without the '#', while the dmpe link below keeps it as "#diagnosis".
        assertTrue(follow(page, "dmpr://16777217#management"));
        assertOpened(activity, "T900001", "management");
        backTo(activity, article);

        follow(page, "dmpe://T900002#diagnosis");
        assertOpened(activity, "T900002", "#diagnosis");
        backTo(activity, article);

        follow(page, "https://www.example.org/af-guideline");
        // The web link must start an outside activity with the same URL, not open a screen in the
        // app.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.org/af-guideline", web.getDataString());

        // the figure opens as an image document with its source
        follow(page, "dmpe://I900302");
        // The image id opens a DMPDocumentFragment, not an article; its WebView HTML must hold the
        // figure's title and its source line.
        DMPTestLauncher.waitUntil(() -> top(activity) instanceof DMPDocumentFragment, "the figure");
        String figure = html(DMPTestLauncher.find(top(activity).getView(), WebView.class));
        assertTrue(figure, figure.contains("Anticoagulation Decision Pathway") && figure.contains("guideline summary (PDF)"));
        backTo(activity, article);

        // an excluded topic does not open
        activity.openDocumentWithAnchorTitleAndSearchTerm(new DMPDocumentId("dmp", "T900300"), null, null, null, false, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(article, top(activity));
    }

    /**
     * Waits for an article whose syvirexId argument matches, since the previous article stays on
     * top until the new one is pushed; then checks the anchorName argument as given.
     */
    private static void assertOpened(DMPMainActivity activity, String syvirexId, String anchor) throws Exception {
        DMPTestLauncher.waitUntil(() -> top(activity) instanceof DMPArticleFragment
                && syvirexId.equals(top(activity).getArguments().getString("syvirexId")), "the linked topic " + syvirexId);
        assertEquals(anchor, top(activity).getArguments().getString("anchorName"));
    }

    private static void backTo(DMPMainActivity activity, FMSFragment fragment) throws Exception {
        // Pops the linked screen and waits until the very same fragment instance is on top again;
        // an equal but different fragment would not pass.
        activity.getNavigationController().popFragment(false);
        DMPTestLauncher.waitUntil(() -> top(activity) == fragment, "back on the topic");
    }
}
