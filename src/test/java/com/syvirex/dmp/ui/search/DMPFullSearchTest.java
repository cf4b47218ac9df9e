/*
 * Runs searches through four network states: offline with a search-table phrase, offline with a
 * concordance word, online with a personal account, and online with the content server stopped.
 * Each round returns to the same input fragment with backToInput and searches again. Each round
 * compares the result titles, and the last three also check whether the offline indicator is
 * shown. The last round taps a result and checks the arguments the article fragment was created
 * with.
 */
package com.syvirex.dmp.ui.search;

import static com.syvirex.dmp.ui.search.DMPSearchScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.syvirex.dmp.ui.DMPAppTestRunner;
import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;
import com.syvirex.dmp.ui.fragments.DMPSearchInputFragment;
import com.syvirex.dmp.ui.fragments.DMPSearchResultFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class DMPFullSearchTest {

    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void fullSearchOfflineAndOnlineShowsResultsThatOpenTheArticle() throws Exception {
        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutFullInstall);
        // goOffline comes after launch and before opening search, so every search until goOnline
        // runs with no active network.
        goOffline();
        DMPSearchInputFragment input = openSearch(activity);

        // offline, a phrase of the search table, with its section
        DMPSearchResultFragment results = search(activity, input, "amoxicillin");
        assertEquals(List.of("Amoxicillin", "Acute Otitis Media in Children", "Community-Acquired Pneumonia in Adults"), titles(results));
        // Index 1 of the titles above is "Acute Otitis Media in Children", so that row's visible
        // texts must include the section name Management.
        assertTrue(texts(rows(results).get(1)).contains("Management"));

        // offline, a word the concordance finds, under the offline note
        backToInput(activity, results, input);
        results = search(activity, input, "anticoagulation");
        assertEquals(List.of("Anticoagulation in Atrial Fibrillation", "Atrial Fibrillation"), titles(results));
        assertEquals(View.VISIBLE, results.getView().findViewById(R.id.offline_search_indicator).getVisibility());

        // online with a personal account: the server's results
        goOnline();
        // The indicator turning GONE below is what shows these results came from the server and
        // not from the local search.
        signInPersonal();
        backToInput(activity, results, input);
        results = search(activity, input, "anticoagulation");
        assertEquals(List.of("Anticoagulation in Atrial Fibrillation", "Atrial Fibrillation"), titles(results));
        assertEquals(View.GONE, results.getView().findViewById(R.id.offline_search_indicator).getVisibility());

        // online, but the server is down: the local search answers, under the offline note
        server.stop();
        backToInput(activity, results, input);
        results = search(activity, input, "anticoagulation");
        assertEquals(List.of("Anticoagulation in Atrial Fibrillation", "Atrial Fibrillation"), titles(results));
        assertEquals(View.VISIBLE, results.getView().findViewById(R.id.offline_search_indicator).getVisibility());

        // Row 1 is "Atrial Fibrillation", the second title asserted above; the article it opens
        // must carry id T900001 and the query as searchTerm.
        rows(results).get(1).performClick();
        // topOfSearch reads the search container's top fragment, so the article is expected to
        // open inside the search stack.
        DMPTestLauncher.waitUntil(() -> topOfSearch(activity) instanceof DMPArticleFragment, "the article screen");
        assertEquals("T900001", topOfSearch(activity).getArguments().getString("syvirexId"));
        assertEquals("anticoagulation", topOfSearch(activity).getArguments().getString("searchTerm"));
    }
}
