/*
 * Works the article bar's menu on a topic that has a topic note from the server. The first
 * follow_unfollow pick adds the topic to the bookmark storage and the second removes it. share
 * starts a chooser whose wrapped ACTION_SEND intent carries the topic's title in the subject and a
 * /topics/ path for the topic in the text.
 */
package com.syvirex.dmp.ui.article;

import static com.syvirex.dmp.ui.article.ArticleScreen.menu;
import static com.syvirex.dmp.ui.article.ArticleScreen.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.syvirex.dmp.ui.DMPAppTestRunner;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmark;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmarkStorage;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Date;

import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class DMPArticleMenuTest {

    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void topicMenuFollowsUnfollowsSharesAndTheTopicNoteShows() throws Exception {
        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutFullInstall);
        // the server's topic note for T900003
        DMPArticleFragment article = open(activity, "T900003", "Local guidance: use the hospital CAP order set for admitted patients.");
        DMPDocumentId id = new DMPDocumentId("dmp", "T900003");
        // Built only to ask the storage whether the topic is followed; it is never added directly.
        DMPBookmark bookmark = new DMPBookmark(id, "Community-Acquired Pneumonia in Adults", new Date());

        // The same menu item toggles: the first pick follows the topic and the second unfollows
        // it.
        menu(activity, R.id.follow_unfollow);
        assertTrue("followed", DMPBookmarkStorage.getInstance().contains(bookmark));
        menu(activity, R.id.follow_unfollow);
        assertFalse("unfollowed", DMPBookmarkStorage.getInstance().contains(bookmark));

        menu(activity, R.id.share);
        // Sharing starts a chooser; the intent being shared is inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("DynaMed: Community-Acquired Pneumonia in Adults", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is only checked for the topic's /topics/T900003 path; the message shows the
        // whole text on failure.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("/topics/T900003"));
    }
}
