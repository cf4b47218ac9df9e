/*
 * Follows a dmpe link to a topic id that is not in the installed database and checks that the
 * client takes the link and the reader stays on the same article.
 */
package com.syvirex.dmp.ui.article;

import static com.syvirex.dmp.ui.article.ArticleScreen.follow;
import static com.syvirex.dmp.ui.article.ArticleScreen.open;
import static com.syvirex.dmp.ui.article.ArticleScreen.top;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syvirex.dmp.ui.DMPAppTestRunner;
import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class DMPArticleUnknownDocumentTest {

    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void aLinkToATopicNotInTheDatabaseLeavesTheReaderOnItsTopic() throws Exception {
        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutFullInstall);
        DMPArticleFragment article = open(activity, "T900301", "Direct oral anticoagulants");
        // follow returns true, so the client consumed the link itself; it did not hand the link to
        // the WebView to load.
        assertTrue(follow(article.mWebview, "dmpe://T900399#overview"));
        // assertSame requires the very same article instance on top, so no new screen was pushed
        // in front of it.
        assertSame(article, top(activity));
    }
}
