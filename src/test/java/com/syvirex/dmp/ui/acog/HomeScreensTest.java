/*
 * Shows each platform's home screen as the navigation controller's only fragment and checks that
 * it is added and visible. On the ACOG home, it then taps the button that opens the EDD calculator
 * home. That button is looked up among the activity's home button placeholders by the EDD
 * calculator's identifier and clicked by its title.
 */
package com.syvirex.dmp.ui.acog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPHomeButtonPlaceholder;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.ACOGHomeFragment;
import com.syvirex.dmp.ui.fragments.DHAHomeFragment;
import com.syvirex.dmp.ui.fragments.DMPBaseHomeFragment;
import com.syvirex.dmp.ui.fragments.MDXHomeFragment;
import com.syvirex.dmp.ui.fragments.NRCHomeFragment;
import com.zalnolin.acog.eddcalculator.fragment.EDDHomeFragment;
import com.zalnolin.fmslib.ui.FMSFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.syvirex.dmp.ui.DMPAppTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class HomeScreensTest {

    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void eachPlatformsHomeOpens() throws Exception {
        DMPMainActivity activity = AcogScreens.signedIn();
        for (Class<? extends DMPBaseHomeFragment> type : Arrays.asList(ACOGHomeFragment.class, DHAHomeFragment.class, MDXHomeFragment.class, NRCHomeFragment.class)) {
            // as startHomeFragment sets the home as the navigation controller's root
            ArrayList<FMSFragment> fragments = new ArrayList<>();
            // Each home is built by reflection through its no-argument constructor.
            fragments.add(type.getDeclaredConstructor().newInstance());
            // Replaces the whole fragment list, so each home becomes the root in turn.
            activity.getNavigationController().setFragments(fragments, false);
            DMPBaseHomeFragment home = AcogScreens.top(activity, type);
            assertTrue(type.getSimpleName(), home.isAdded() && home.getView().isShown());
        }
    }

    @Test
    public void acogHomesDueDateButtonOpensTheCalculator() throws Exception {
        DMPMainActivity activity = AcogScreens.signedIn();
        ArrayList<FMSFragment> fragments = new ArrayList<>();
        fragments.add(new ACOGHomeFragment());
        activity.getNavigationController().setFragments(fragments, false);
        ACOGHomeFragment home = AcogScreens.top(activity, ACOGHomeFragment.class);

        // the button home_buttons.json gives the EDD calculator, found by its caption
        String title = null;
        // Keeps the title of the placeholder whose identifier matches the EDD calculator's; if
        // several match, the last one wins.
        for (DMPHomeButtonPlaceholder placeholder : activity.getHomeButtonPlaceholders()) {
            if (placeholder.identifier.equals(activity.getString(R.string.uuid_home_button_edd_calculator))) {
                title = placeholder.title;
            }
        }
        assertNotNull("the EDD calculator's home button", title);
        // Clicks the visible view showing that title, or its nearest clickable parent.
        AcogScreens.click(home.getView(), title);
        AcogScreens.top(activity, EDDHomeFragment.class);
    }
}
