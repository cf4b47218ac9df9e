/*
 * Drives the search screen of an installed full-content app through two empty outcomes: input made
 * only of spaces, and a word with no hits. Blank input keeps the input fragment on top and puts a
 * single "No matches" line in its go-to area. An unknown word reaches the results fragment, which
 * shows its no-results text and hides the article list.
 */
package com.syvirex.dmp.ui.search;

import static com.syvirex.dmp.ui.search.DMPSearchScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.syvirex.dmp.ui.DMPAppTestRunner;
import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.fragments.DMPSearchInputFragment;
import com.syvirex.dmp.ui.fragments.DMPSearchResultFragment;
import com.zalnolin.fmslib.ui.FMSEditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class DMPEmptySearchTest {

    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void anEmptySearchAnswersNoMatchesAndSearchesNothing() throws Exception {
        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutFullInstall);
        DMPSearchInputFragment input = openSearch(activity);

        // blanks only: "No matches", and the search key opens no results
        type(input, "   ");
        DMPTestLauncher.waitUntil(() -> texts(input.getView().findViewById(R.id.layout_goto)).equals(List.of("No matches")), "No matches");
        ((FMSEditText) input.getView().findViewById(R.id.search_edittext)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The condition is true from the start, so this wait cannot fail; the assertion after it
        // is what checks that the search key left the input on top.
        DMPTestLauncher.waitUntil(() -> true, "the search key");
        // assertSame compares identity, so the test passes only if the same input fragment
        // instance is still on top and no results screen was pushed.
        assertSame(input, topOfSearch(activity));

        // words found nowhere: the results screen says so
        DMPSearchResultFragment results = search(activity, input, "zyxwv");
        assertEquals(List.of(activity.getString(R.string.search_result_no_results)),
                texts(results.getView().findViewById(R.id.searchresult_no_results)));
        // The list must be GONE, not merely empty; rows() and texts() both treat a list that is
        // not VISIBLE as having nothing.
        assertEquals(View.GONE, results.getView().findViewById(R.id.searchresult_article_listview).getVisibility());
    }
}
