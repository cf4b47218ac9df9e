/*
 * After a lite install, shows that the topic body comes from the document service and not from the
 * database. The query shows the stored body for article 16777217 is one character long. Opening
 * T900001 still shows its full opening sentence. The loaded HTML links a stylesheet under css/.
 */
package com.syvirex.dmp.ui.article;

import static com.syvirex.dmp.ui.article.ArticleScreen.html;
import static com.syvirex.dmp.ui.article.ArticleScreen.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.syvirex.dmp.ui.DMPAppTestRunner;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class DMPArticleLiteInstallTest {

    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void liteInstallTakesTheBodyFromTheDocumentService() throws Exception {
        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutLiteInstall);
        // 16777217 is (1 << 24) | 1, the numeric id of T900001, the topic opened below;
        // length(body) is SQLite's length of the stored body.
        Cursor body = DMPSQLiteDatabaseManager.getInstanceForContentId("dmp").executeRequest("select length(body) from article where article_id = 16777217");
        assertTrue(body.moveToFirst());
        assertEquals("the lite database holds no body", 1, body.getInt(0));
        // The cursor is closed by hand once its single value has been read.
        body.close();

        DMPArticleFragment article = open(activity, "T900001", "Atrial fibrillation (AF) is the most common sustained arrhythmia");
        // The page must link a css/css- stylesheet, which the test checks on the body served by
        // the document service.
        assertTrue(html(article.mWebview).contains("<link rel=\"stylesheet\" href=\"css/css-"));
    }
}
