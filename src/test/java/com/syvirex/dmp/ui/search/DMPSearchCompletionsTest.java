/*
 * Checks the suggestions shown while typing, first offline and then online with a personal
 * account. The input fragment has a go-to area listing documents to open and a search-for area
 * listing terms. Offline both come from local content. Online, the test waits for titles of an
 * image and a calculator.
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
import com.syvirex.dmp.ui.fragments.DMPSearchInputFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class DMPSearchCompletionsTest {

    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void completionsComeFromTheConcordanceOfflineAndFromTheServerOnline() throws Exception {
        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutFullInstall);
        goOffline();
        DMPSearchInputFragment input = openSearch(activity);
        // Both views are looked up once and reused, because texts() reads their current children
        // on every call.
        View goTo = input.getView().findViewById(R.id.layout_goto);
        View searchFor = input.getView().findViewById(R.id.layout_search_for);

        // type only sets the text and presses no key, so the input screen stays on top and only
        // its suggestions change.
        type(input, "atr");
        DMPTestLauncher.waitUntil(() -> texts(goTo).contains("Atrial Fibrillation"), "go to Atrial Fibrillation");
        // the search table's phrase first, then the concordance's words
        assertEquals(List.of("atrial fibrillation", "atrial"), texts(searchFor));

        // online with a personal account: the server suggests any document's title, the database only articles'
        goOnline();
        signInPersonal();
        // setText replaces the field's text, so "ecg" and then "has-b" are separate queries, not
        // appended to "atr".
        type(input, "ecg");
        DMPTestLauncher.waitUntil(() -> texts(goTo).contains("ECG in Atrial Fibrillation"), "go to the ECG image");
        assertTrue(texts(searchFor).contains("ecg"));
        // Waited for and not asserted at once, since the suggestions need not be in place right
        // after setText returns.
        type(input, "has-b");
        DMPTestLauncher.waitUntil(() -> texts(goTo).contains("HAS-BLED Score"), "go to the HAS-BLED calculator");
    }
}
