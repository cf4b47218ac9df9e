/*
 * Two tests of search state that outlives one query. The first searches, repeats the search from
 * the history list, switches the search language through the picker and checks the Spanish search
 * differs, then opens an article at a section anchor from a result's key-sections list. Each step
 * finds its fragment through find or topOfSearch after waiting for it. The second saves two
 * history entries and clears the DMPSearchHistory singleton by reflection, so that getInstance
 * builds it again, then checks the order read back.
 */
package com.syvirex.dmp.ui.search;

import static com.syvirex.dmp.ui.search.DMPSearchScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvirex.dmp.ui.DMPAppTestRunner;
import com.syvirex.dmp.R;
import com.syvirex.dmp.search.DMPSearchHistory;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;
import com.syvirex.dmp.ui.fragments.DMPDocumentKeySectionsFragment;
import com.syvirex.dmp.ui.fragments.DMPSearchInputFragment;
import com.syvirex.dmp.ui.fragments.DMPSearchResultFragment;
import com.syvirex.dmp.ui.fragments.DMPSelectSearchLanguageFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.List;

import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class DMPSearchHistoryKeySectionsLanguageTest {

    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void historyRepeatsASearchTheLanguageChangesTheSearchKeySectionsOpenTheArticleThere() throws Exception {
        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutFullInstall);
        goOffline();
        DMPSearchInputFragment input = openSearch(activity);
        DMPSearchResultFragment results = search(activity, input, "amoxicillin");

        // history: the search is listed under the empty search field, and tapping it searches again
        backToInput(activity, results, input);
        // The field is set to an empty string and not left holding the last query, because the
        // history layout asserted next is checked against the empty field.
        type(input, "");
        ListView history = input.getView().findViewById(R.id.search_previous_listview_view);
        assertEquals(View.VISIBLE, input.getView().findViewById(R.id.search_previous_layout).getVisibility());
        // getView(0, null, history) builds row 0 from the adapter with no recycled view, so the
        // check reads the adapter's data; amoxicillin is the only search made so far.
        assertEquals("amoxicillin", texts(history.getAdapter().getView(0, null, history)).get(0));
        // performItemClick with position 0 and id 0 fires the list's item-click listener as a tap
        // on the first row would.
        history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
        // This repeats the wait inside search(), because here the search starts from a list tap:
        // the fragment must be on top and its progress view GONE.
        DMPTestLauncher.waitUntil(() -> topOfSearch(activity) instanceof DMPSearchResultFragment
                && topOfSearch(activity).getView().findViewById(R.id.progress).getVisibility() == View.GONE, "the results from history");
        results = (DMPSearchResultFragment) topOfSearch(activity);
        assertEquals("Amoxicillin", titles(results).get(0));

        // search language: Spanish changes the placeholder and the search (no English search table)
        backToInput(activity, results, input);
        input.getView().findViewById(R.id.searchLanguageButton).performClick();
        // find walks the activity's fragments and their children, so the picker is found wherever
        // it is attached.
        DMPTestLauncher.waitUntil(() -> find(activity.getSupportFragmentManager(), DMPSelectSearchLanguageFragment.class) != null, "the language list");
        ListView languages = find(activity.getSupportFragmentManager(), DMPSelectSearchLanguageFragment.class).getView().findViewById(R.id.listView);
        // Adapter position 1 must be Español; the assertion fails the test early if the list order
        // changes.
        View spanish = languages.getAdapter().getView(1, null, languages);
        assertEquals(List.of("Español"), texts(spanish));
        spanish.performClick();
        // Waiting for null also covers a picker that is still attached but being removed, since
        // find skips such fragments.
        DMPTestLauncher.waitUntil(() -> find(activity.getSupportFragmentManager(), DMPSelectSearchLanguageFragment.class) == null, "the language list closed");
        assertEquals("Buscar en DynaMed", ((TextView) input.getView().findViewById(R.id.search_edittext)).getHint().toString());
        results = search(activity, input, "amoxicillin");
        for (View row : rows(results)) {
            // Every row is checked, so no Spanish result may show the Management section.
            assertFalse(texts(row).contains("Management"));
        }
        // Still VISIBLE because the test has been offline since goOffline at the start.
        assertEquals(View.VISIBLE, results.getView().findViewById(R.id.offline_search_indicator).getVisibility());

        // key sections of Acute Otitis Media: Management opens the article at its anchor
        rows(results).get(titles(results).indexOf("Acute Otitis Media in Children")).findViewById(R.id.sectionsButton).performClick();
        DMPTestLauncher.waitUntil(() -> find(activity.getSupportFragmentManager(), DMPDocumentKeySectionsFragment.class) != null, "the key sections");
        DMPDocumentKeySectionsFragment keySections = find(activity.getSupportFragmentManager(), DMPDocumentKeySectionsFragment.class);
        ListView sections = keySections.getView().findViewById(R.id.document_index_listview);
        // Position 0 of the key-sections list must be Management; the tap below opens the article
        // there.
        View management = sections.getAdapter().getView(0, null, sections);
        assertEquals(List.of("Management"), texts(management));
        sections.performItemClick(management, 0, 0);
        DMPTestLauncher.waitUntil(() -> find(activity.getSupportFragmentManager(), DMPArticleFragment.class) != null, "the article");
        DMPArticleFragment article = find(activity.getSupportFragmentManager(), DMPArticleFragment.class);
        // The article fragment gets its document id and the lowercase anchor name through its
        // arguments Bundle.
        assertEquals("T900004", article.getArguments().getString("syvirexId"));
        assertEquals("management", article.getArguments().getString("anchorName"));
    }

    @Test
    public void historyKeepsTheLatestSearchFirstAfterARestart() throws Exception {
        // Two saves in this order; the later one is expected first in getSearchHistory.
        DMPSearchHistory.getInstance().saveToHistory("amoxicillin");
        DMPSearchHistory.getInstance().saveToHistory("anticoagulation");

        // the app starts again: the history is read back from its file (written on a thread of its own)
        Field instance = DMPSearchHistory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The reset sits inside the polled lambda, so each poll builds a new instance and reads
        // the file again until both entries are there.
        DMPTestLauncher.waitUntil(() -> {
            try {
                instance.set(null, null);
            } catch (IllegalAccessException e) {
                // The lambda handles the checked exception itself and fails the test with it.
                throw new AssertionError(e);
            }
            return DMPSearchHistory.getInstance().getSearchHistory().size() == 2;
        }, "the saved history");
        assertEquals(List.of("anticoagulation", "amoxicillin"), DMPSearchHistory.getInstance().getSearchHistory());
    }
}
