package com.syvirex.dmp.ui.mytopics;

import static com.syvirex.dmp.ui.mytopics.MyTopicsTestSupport.clickText;
import static com.syvirex.dmp.ui.mytopics.MyTopicsTestSupport.findText;
import static com.syvirex.dmp.ui.mytopics.MyTopicsTestSupport.get;
import static com.syvirex.dmp.ui.mytopics.MyTopicsTestSupport.waitForTop;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;
import com.syvirex.dmp.ui.fragments.DMPBookmarksFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ContentServerRule;

@RunWith(RobolectricTestRunner.class)
public class DMPMyTopicsTest {

    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void followedTopicsAndHistoryShowInMyTopicsAndSyncForPersonalAccounts() throws Exception {
        DMPMainActivity activity = MyTopicsTestSupport.launchAsPersonalAccount();

        // open a topic (history) and follow it from its menu (bookmark)
        activity.openDocumentWithAnchorTitleAndSearchTerm(
                new DMPDocumentId(DMPApplication.getInstance().getDefaultContentId(), "T900001"), null, null, null, false, null);
        DMPArticleFragment article = waitForTop(activity, DMPArticleFragment.class);
        MyTopicsTestSupport.clickMoreMenuItem(article, R.id.follow_unfollow);

        // both reach the server
        DMPTestLauncher.waitUntil(() -> serverHas("/bookmarks/v1/bookmarks", "t900001"), "the bookmark on the server");
        DMPTestLauncher.waitUntil(() -> serverHas("/history/v1/events?limit=40", "T900001"), "the history event on the server");

        // My Topics lists the followed topic, and History the opened one
        activity.getNavigationController().popToRootFragment(false);
        DMPTestLauncher.waitUntil(() -> findText(activity.getWindow().getDecorView(), "My Topics") != null, "the toolbar");
        clickText(activity.getWindow().getDecorView(), "My Topics");
        DMPBookmarksFragment bookmarks = waitForTop(activity, DMPBookmarksFragment.class);
        View screen = bookmarks.getView();
        ListView list = screen.findViewById(R.id.bookmark_listview_view);
        DMPTestLauncher.waitUntil(() -> findText(list, "Atrial Fibrillation") != null, "the followed topic in My Topics");

        clickText(screen, activity.getString(R.string.bookmark_button_title_history));
        DMPTestLauncher.waitUntil(() -> findText(list, "Atrial Fibrillation") != null, "the opened topic in History");
        assertNotNull(findText(list, "Atrial Fibrillation"));

        // removing it from My Topics removes it on the server
        clickText(screen, activity.getString(R.string.bookmark_button_title_bookmark));
        DMPTestLauncher.waitUntil(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.list_item_remove_button) != null,
                "the bookmark row");
        list.getChildAt(0).findViewById(R.id.list_item_remove_button).performClick();
        DMPTestLauncher.waitUntil(() -> !serverHas("/bookmarks/v1/bookmarks", "t900001"), "the bookmark removed on the server");
        DMPTestLauncher.waitUntil(() -> findText(list, activity.getString(R.string.bookmark_no_bookmarks)) != null
                || list.getAdapter().getCount() == 0, "an empty My Topics");
        assertFalse(serverHas("/bookmarks/v1/bookmarks", "t900001"));
        assertTrue(serverHas("/history/v1/events?limit=40", "T900001"));
    }

    private static boolean serverHas(String path, String text) {
        try {
            return get(path).contains(text);
        } catch (Exception e) {
            return false;
        }
    }
}
