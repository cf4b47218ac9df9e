/*
 * Holds the steps the reading tests share on the article screen. open puts a topic on top of the
 * navigation stack, waits until the WebView's loaded HTML shows a given text, and closes the table
 * of contents if it came up with the topic. follow hands a link to the WebView's client the way a
 * tap on the page would. menu reaches the article bar's overflow popup, and fragment searches the
 * whole fragment tree. html reads the HTML that was last loaded with a base URL, and every wait
 * that checks the page goes through it.
 */
package com.syvirex.dmp.ui.article;

import static com.syvirex.dmp.ui.DMPTestLauncher.find;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.controllers.vReader.article.DMPDocumentIndexFragment;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;
import com.zalnolin.fmslib.ui.FMSFragment;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/** What the reading tests do on the article screen, as the user and the WebView would. */
final class ArticleScreen {

    /**
     * Only static helpers; no instances.
     */
    private ArticleScreen() {
    }

    /**
     * The screen the user sees is the top of the navigation controller's stack, not the activity's
     * root fragment.
     */
    static FMSFragment top(DMPMainActivity activity) {
        return activity.getNavigationController().getTopFragment();
    }

    /** Opens a topic by its syvirex id, as the lists and links do, and waits for its body. */
    static DMPArticleFragment open(DMPMainActivity activity, String syvirexId, String text) throws Exception {
        // The topic is opened in the application's default content, with no anchor, title or
        // search term.
        DMPDocumentId id = new DMPDocumentId(DMPApplication.getInstance().getDefaultContentId(), syvirexId);
        activity.openDocumentWithAnchorTitleAndSearchTerm(id, null, null, null, false, null);
        DMPTestLauncher.waitUntil(() -> top(activity) instanceof DMPArticleFragment, "the article " + syvirexId);
        DMPArticleFragment article = (DMPArticleFragment) top(activity);
        // The text must be part of the topic's body; until the page is loaded, html returns "",
        // which contains no text, so the wait keeps going.
        DMPTestLauncher.waitUntil(() -> html(article.mWebview).contains(text), "the body of " + syvirexId);
        // the table of contents opens with the topic (auto table of contents); the reader closes it
        DMPDocumentIndexFragment index = fragment(activity.getSupportFragmentManager(), DMPDocumentIndexFragment.class);
        // index is null when no table of contents came up, and then there is nothing to close.
        if (index != null) {
            index.dismiss(false, null);
            // Dismissal finishes later on the main looper, so the test waits until the fragment
            // has left the tree before it returns the article.
            DMPTestLauncher.waitUntil(() -> fragment(activity.getSupportFragmentManager(), DMPDocumentIndexFragment.class) == null, "the table of contents closed");
        }
        return article;
    }

    static String html(WebView webView) {
        // Returns "" when nothing has been loaded yet, so callers can call contains on the result
        // without a null check.
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** The WebView following a link in the page. */
    static boolean follow(WebView webView, String url) {
        Uri uri = Uri.parse(url);
        // Describes a user's tap on a link: a main-frame GET with a gesture, not a redirect, and
        // with no headers.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // The result is the client's answer: true means the client took the link itself instead of
        // letting the WebView load it.
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
        // Runs the main-looper work the client posted, so any navigation it started is finished
        // before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** Taps the "more" button of the article's bar and picks an item of its menu. */
    static void menu(DMPMainActivity activity, int itemId) {
        // Lets main-looper tasks due within the next second run first, so delayed work on the bar
        // is done before the bar is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The helper takes the first right-hand item of the top screen's bar to be the more
        // button.
        View more = top(activity).getNavigationItem().rightItems.get(0);
        assertTrue("the more button is on screen", more.isShown());
        more.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the last popup window the application showed; the menu is expected
        // to be that one.
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("the menu", popup);
        ListView list = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter entry is a MenuItem, so the match is made on the menu item id, not on
            // its position or title.
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no entry has the id, so a renamed or missing item fails the test here.
        throw new AssertionError("no menu item " + itemId);
    }

    /**
     * Depth-first search: each fragment is tested before its children, and the first instance of
     * the type is returned, cast to it. Children are searched only for added fragments. Returns
     * null when no fragment in the tree matches.
     */
    static <T> T fragment(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            if (fragment.isAdded()) {
                T child = fragment(fragment.getChildFragmentManager(), type);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }
}
