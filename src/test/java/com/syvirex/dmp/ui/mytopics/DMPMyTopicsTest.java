/*
 * Covers My Topics for a personal account. It starts empty, then a topic is opened and followed
 * from its more menu. The test polls the stub server until both the bookmark and the history event
 * arrive. It then checks that the bookmark list and the History segment each show the topic.
 * Removing the bookmark must delete it on the server and leave the history event in place. Every
 * wait polls through the helpers title and serverHas, which return null or false instead of
 * throwing, so a list or server that is not ready yet only delays the wait.
 */
package com.syvirex.dmp.ui.mytopics;

import static com.syvirex.dmp.ui.mytopics.MyTopicsTestSupport.clickText;
import static com.syvirex.dmp.ui.mytopics.MyTopicsTestSupport.get;
import static com.syvirex.dmp.ui.mytopics.MyTopicsTestSupport.waitForTop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvirex.dmp.ui.DMPAppTestRunner;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.controllers.bookmark.DMPBookmarkAdapter;
import com.syvirex.dmp.ui.controllers.bookmark.DMPHistoryAdapter;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;
import com.syvirex.dmp.ui.fragments.DMPBookmarksFragment;
import com.syvirex.dmp.ui.fragments.DMPHomeFragment;
import com.zalnolin.fmslib.ui.FMSSegmentedControl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class DMPMyTopicsTest {

    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void followedTopicsAndHistoryShowInMyTopicsAndSyncForPersonalAccounts() throws Exception {
        DMPMainActivity activity = MyTopicsTestSupport.launchAsPersonalAccount();

        // My Topics from the home toolbar: nothing followed yet
        clickText(activity.getNavigationController().getToolbar(), "My Topics");
        DMPBookmarksFragment bookmarks = waitForTop(activity, DMPBookmarksFragment.class);
        ListView empty = bookmarks.getView().findViewById(R.id.bookmark_listview_view);
        // An empty My Topics still shows one row, whose title is the no-bookmarks text.
        DMPTestLauncher.waitUntil(() -> activity.getString(R.string.bookmark_no_bookmarks).equals(title(empty, 0)), "an empty My Topics");

        // open a topic (history) and follow it from its menu (bookmark)
        activity.openDocumentWithAnchorTitleAndSearchTerm(
                new DMPDocumentId(DMPApplication.getInstance().getDefaultContentId(), "T900001"), null, null, null, false, null);
        DMPArticleFragment article = waitForTop(activity, DMPArticleFragment.class);
        MyTopicsTestSupport.clickMoreMenuItem(article, R.id.follow_unfollow);

        // both reach the server
        DMPTestLauncher.waitUntil(() -> serverHas("/bookmarks/v1/bookmarks", "t900001"), "the bookmark on the server");
        DMPTestLauncher.waitUntil(() -> serverHas("/history/v1/events?limit=40", "T900001"), "the history event on the server");

        // My Topics again (what the home toolbar's button does): the followed topic, and in History the opened one
        activity.getNavigationController().popToRootFragment(false);
        ((DMPHomeFragment) activity.getNavigationController().getFragments().get(0)).startBookmarks();
        View screen = waitForTop(activity, DMPBookmarksFragment.class).getView();
        ListView list = screen.findViewById(R.id.bookmark_listview_view);
        // Checking the adapter type keeps a row from another adapter from matching the title.
        DMPTestLauncher.waitUntil(() -> list.getAdapter() instanceof DMPBookmarkAdapter && "Atrial Fibrillation".equals(title(list, 0)),
                "the followed topic in My Topics");

        // Index 1 is the History segment; segment asserts its title before the click.
        segment(screen, 1, activity.getString(R.string.bookmark_button_title_history)).performClick();
        DMPTestLauncher.waitUntil(() -> list.getAdapter() instanceof DMPHistoryAdapter
                && "Atrial Fibrillation".equals(title(list, 0)), "the opened topic in History");

        // removing it from My Topics removes it on the server
        segment(screen, 0, activity.getString(R.string.bookmark_button_title_bookmark)).performClick();
        DMPTestLauncher.waitUntil(() -> list.getAdapter() instanceof DMPBookmarkAdapter, "the bookmark row");
        // Taps the remove button on a freshly built view of row 0, the followed topic.
        list.getAdapter().getView(0, null, list).findViewById(R.id.list_item_remove_button).performClick();
        DMPTestLauncher.waitUntil(() -> !serverHas("/bookmarks/v1/bookmarks", "t900001"), "the bookmark removed on the server");
        DMPTestLauncher.waitUntil(() -> list.getAdapter().getCount() == 0, "an empty My Topics");
        // After removal the bookmark is gone on the server but the history event stays.
        assertFalse(serverHas("/bookmarks/v1/bookmarks", "t900001"));
        assertTrue(serverHas("/history/v1/events?limit=40", "T900001"));
    }

    /** The My Topics / History switch's segment, checked by its title. */
    private static TextView segment(View screen, int index, String title) {
        // Takes the segment by position from the control's buttons list and asserts its title, so
        // a changed order fails here.
        TextView segment = (TextView) ((FMSSegmentedControl) screen.findViewById(R.id.bookmarks_history)).buttons.get(index);
        assertEquals(title, String.valueOf(segment.getText()));
        return segment;
    }

    /** The title on the list's row (the list shows it on screen). */
    private static String title(ListView list, int row) {
        // Returns null while the adapter is missing or too short, so the waits poll without
        // IndexOutOfBoundsException.
        if (list.getAdapter() == null || list.getAdapter().getCount() <= row) {
            return null;
        }
        View view = list.getAdapter().getView(row, null, list);
        return String.valueOf(((TextView) view.findViewById(R.id.list_item_bookmark_title)).getText());
    }

    private static boolean serverHas(String path, String text) {
        try {
            // Any exception from the request counts as false, so a wait keeps polling until the
            // server answers.
            return get(path).contains(text);
        } catch (Exception e) {
            return false;
        }
    }
}
