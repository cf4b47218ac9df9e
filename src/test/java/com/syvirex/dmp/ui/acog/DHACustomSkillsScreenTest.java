package com.syvirex.dmp.ui.acog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.ui.DMPAppTestRunner;
import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.fragments.DHACustomSkillsListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class DHACustomSkillsScreenTest {

    // serves the custom documents of stubs/server-data/services.json
    @Rule
    public final ContentServerRule server = new ContentServerRule();


    @Test
    public void listShowsThePublishedCustomDocumentsOfTheServer() throws Exception {
        DMPMainActivity activity = AcogScreens.signedIn();
        // as DHAHomeButtonController.startDHACustomSkills does
        activity.getNavigationController().push(new DHACustomSkillsListFragment(), true);
        View list = AcogScreens.top(activity, DHACustomSkillsListFragment.class).getView();
        // the navigation bar (a wrap_content RelativeLayout) takes the whole height here: lay the list out at screen size
        RecyclerView recycler = list.findViewById(R.id.custom_skills_recycler_view);
        DMPTestLauncher.waitUntil(() -> recycler.getAdapter().getItemCount() > 0, "custom documents fetched");
        recycler.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 320, 400);
        DMPTestLauncher.waitUntil(() -> AcogScreens.texts(list).contains("Local Sepsis Pathway"), "custom documents listed");

        String shown = AcogScreens.texts(list);
        assertTrue(shown, shown.contains(activity.getString(R.string.dha_custom_skills)));
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertFalse("drafts are not listed", shown.contains("Draft Antibiogram"));
    }
}
