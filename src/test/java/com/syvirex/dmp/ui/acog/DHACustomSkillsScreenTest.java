/*
 * Opens the custom skills list and waits for the documents the server publishes to show. It checks
 * that only the published one is listed, then taps it to open its page in a WebView.
 */
package com.syvirex.dmp.ui.acog;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.ui.DMPAppTestRunner;
import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.fragments.DHACustomSkillsFragment;
import com.syvirex.dmp.ui.fragments.DHACustomSkillsListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class DHACustomSkillsScreenTest {

    // serves the custom documents of stubs/server-data/services.json
    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void listShowsThePublishedCustomDocumentsOfTheServerAndOpensOne() throws Exception {
        DMPMainActivity activity = AcogScreens.signedIn();
        // as DHAHomeButtonController.startDHACustomSkills does
        activity.getNavigationController().push(new DHACustomSkillsListFragment(), true);
        View list = AcogScreens.top(activity, DHACustomSkillsListFragment.class).getView();
        RecyclerView recycler = list.findViewById(R.id.custom_skills_recycler_view);
        // The list fills only after the server answers, so the test waits for the published
        // document's title.
        DMPTestLauncher.waitUntil(() -> AcogScreens.texts(list).contains("Local Sepsis Pathway"), "custom documents listed");

        String shown = AcogScreens.texts(list);
        assertTrue(shown, shown.contains(activity.getString(R.string.dha_custom_skills)));
        // One row only: the draft on the server is left out, as the next check confirms.
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertFalse("drafts are not listed", shown.contains("Draft Antibiogram"));

        // Tapping the first row pushes the skill screen, whose WebView gets the document's HTML
        // through loadDataWithBaseURL.
        recycler.getChildAt(0).performClick();
        DHACustomSkillsFragment skill = AcogScreens.top(activity, DHACustomSkillsFragment.class);
        WebView page = skill.getView().findViewById(R.id.document_article_webview);
        // Waits for the page to be loaded before reading its HTML.
        DMPTestLauncher.waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, "the skill's page");
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Draw blood cultures"));
    }
}
