/*
 * Opens a topic after a full install and checks the article screen from its page to its controls.
 * The loaded HTML shows the article template, the title is in the header, and a domReady call on
 * the registered JavaScript bridge makes the fragment start the page's navigation script. A pick
 * in the table of contents moves the page to that section's anchor. The find-in-page bar takes the
 * place of the sections button while it is open and gives it back when it is closed.
 */
package com.syvirex.dmp.ui.article;

import static com.syvirex.dmp.ui.article.ArticleScreen.html;
import static com.syvirex.dmp.ui.article.ArticleScreen.menu;
import static com.syvirex.dmp.ui.article.ArticleScreen.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvirex.dmp.ui.DMPAppTestRunner;
import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.controllers.vReader.JavaScriptInterface;
import com.syvirex.dmp.ui.controllers.vReader.article.DMPDocumentIndexFragment;
import com.syvirex.dmp.ui.controls.expandableListView.NLevelItem;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class DMPArticleContentsTest {

    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void topicOpensInItsTemplateWithTableOfContentsAndFindInPage() throws Exception {
        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutFullInstall);
        // Opening waits for this sentence in the body, so the assertions that follow read a page
        // that is already loaded.
        DMPArticleFragment article = open(activity, "T900301", "Direct oral anticoagulants are preferred over warfarin");
        String html = html(article.mWebview);
        // The script include and the 18px font size show that the body was wrapped in the app's
        // article template.
        assertTrue(html, html.contains("<script src=\"dmpsupport.js\"></script>") && html.contains("font-size: 18px"));
        View view = article.getView();
        assertEquals("Anticoagulation in Atrial Fibrillation", ((TextView) view.findViewById(R.id.document_title_textview)).getText().toString());

        // the page's script reports the DOM ready; the fragment starts its navigation
        JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(article.mWebview).getJavascriptInterface("JavaScriptInterface");
        bridge.domReady();
        // The evaluation runs on the main looper within a second; after that it must be the last
        // JavaScript the WebView evaluated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("initNavigation(true);", shadowOf(article.mWebview).getLastEvaluatedJavascript());

        // table of contents: its sections from the database, a pick scrolls the page there
        view.findViewById(R.id.sectionsImageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DMPDocumentIndexFragment index = ArticleScreen.fragment(activity.getSupportFragmentManager(), DMPDocumentIndexFragment.class);
        assertNotNull("the table of contents", index);
        ListView sections = index.getView().findViewById(R.id.document_index_listview);
        // -1 means no match yet; the loop keeps the last row titled Treatment, and the assertion
        // below fails if there was none.
        int treatment = -1;
        for (int i = 0; i < sections.getAdapter().getCount(); i++) {
            // Each row is an NLevelItem; the section title comes from the object it wraps.
            if ("Treatment".equals(((NLevelItem) sections.getAdapter().getItem(i)).getWrappedObject().getTitle())) {
                treatment = i;
            }
        }
        assertTrue("the Treatment section is listed", treatment >= 0);
        sections.performItemClick(null, treatment, treatment);
        shadowOf(Looper.getMainLooper()).idle();
        // The pick shows up as a page load whose URL carries the section's anchor, #treatment.
        assertTrue(shadowOf(article.mWebview).getLastLoadedUrl(), shadowOf(article.mWebview).getLastLoadedUrl().contains("#treatment"));

        // find in page: the search bar replaces the sections button until it is closed
        menu(activity, R.id.find);
        assertEquals(View.VISIBLE, view.findViewById(R.id.searchBarContainer).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.sectionsImageView).getVisibility());
        ((TextView) view.findViewById(R.id.searchBarEditText)).setText("warfarin");
        view.findViewById(R.id.searchBarCloseButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view.findViewById(R.id.searchBarContainer).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.sectionsImageView).getVisibility());
    }
}
