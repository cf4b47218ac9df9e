/*
 * Walks the hamburger menu of a personal-account launch. It checks the about, terms and
 * acknowledgements pages, the help link and the CME credits link from the home toolbar. It then
 * checks the token's two locations and the text size, automatic table of contents, notification
 * and dark mode settings. The helpers openFromMenu and openSetting start from the root screen each
 * time, so their order of calls doesn't matter. Each started activity is read with
 * getNextStartedActivity. That call removes the intent it returns, so the last check sees the
 * restart after dark mode, not the earlier help or CME intents.
 */
package com.syvirex.dmp.ui.mytopics;

import static com.syvirex.dmp.ui.DMPTestLauncher.find;
import static com.syvirex.dmp.ui.mytopics.MyTopicsTestSupport.findText;
import static com.syvirex.dmp.ui.mytopics.MyTopicsTestSupport.waitForTop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatDelegate;

import com.syvirex.dmp.ui.DMPAppTestRunner;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.fragments.DMPAutoToCSettingsFragment;
import com.syvirex.dmp.ui.fragments.DMPDarkModeSettingsFragment;
import com.syvirex.dmp.ui.fragments.DMPHamburgerAcknowledgementsFragment;
import com.syvirex.dmp.ui.fragments.DMPHamburgerSettingsFragment;
import com.syvirex.dmp.ui.fragments.DMPHamburgerWebBrowser;
import com.syvirex.dmp.ui.fragments.DMPNotificationsSettingsFragment;
import com.syvirex.dmp.ui.fragments.DMPSelectLocationFragment;
import com.syvirex.dmp.ui.fragments.DMPTextSizeSettingsFragment;
import com.zalnolin.fmslib.ui.FMSFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class DMPHamburgerMenuTest {

    @Rule
    public final ContentServerRule server = new ContentServerRule();

    private static <T extends FMSFragment> T openFromMenu(DMPMainActivity activity, int item, Class<T> screen) throws Exception {
        // Pops to the root and idles the main looper so the pop is complete before the menu is
        // opened.
        activity.getNavigationController().popToRootFragment(false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.showDMPMenu();
        activity.findViewById(item).performClick();
        return waitForTop(activity, screen);
    }

    /**
     * Goes through the settings screen each time, so every setting opens from the menu on a fresh
     * stack.
     */
    private static <T extends FMSFragment> T openSetting(DMPMainActivity activity, int item, Class<T> screen) throws Exception {
        DMPHamburgerSettingsFragment settings = openFromMenu(activity, R.id.hamburgerSettingsLayout, DMPHamburgerSettingsFragment.class);
        settings.getView().findViewById(item).performClick();
        return waitForTop(activity, screen);
    }

    /** The location's name on the list's row. */
    private static String rowText(android.widget.ListView list, int row) {
        // Builds a fresh row view from the adapter with no recycled view and reads its
        // R.id.textView.
        return String.valueOf(((android.widget.TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.textView)).getText());
    }

    @Test
    public void theMenusPagesSettingsLocationsAndCme() throws Exception {
        DMPMainActivity activity = MyTopicsTestSupport.launchAsPersonalAccount();

        WebView about = find(openFromMenu(activity, R.id.hamburgerAboutLayout, DMPHamburgerWebBrowser.class).getView(), WebView.class);
        // The page is a bundled asset, so the shadow WebView's last loaded URL is the asset path.
        assertEquals("file:///android_asset/files/about.html", shadowOf(about).getLastLoadedUrl());
        WebView terms = find(openFromMenu(activity, R.id.hamburgerPrivacyTerms, DMPHamburgerWebBrowser.class).getView(), WebView.class);
        assertEquals("file:///android_asset/files/tos.html", shadowOf(terms).getLastLoadedUrl());
        assertNotNull(findText(openFromMenu(activity, R.id.hamburgerAcknowledgementsLayout,
                DMPHamburgerAcknowledgementsFragment.class).getView(), "Gson"));

        activity.getNavigationController().popToRootFragment(false);
        activity.showDMPMenu();
        // Help starts another activity instead of pushing a screen, so waitForTop isn't used here.
        activity.findViewById(R.id.hamburgerHelpLayout).performClick();
        assertEquals(activity.getString(R.string.dmp_hamburger_help_url), String.valueOf(shadowOf(activity).getNextStartedActivity().getData()));

        // CME: the credits count from the server on the home toolbar; a personal account goes on to claim them
        DMPTestLauncher.waitUntil(() -> findText(activity.getWindow().getDecorView(), "12.5") != null, "the CME credits");
        // clickText climbs from the text to the nearest parent that has a click listener.
        MyTopicsTestSupport.clickText(activity.getWindow().getDecorView(), "12.5");
        assertEquals(activity.getString(R.string.syvirex_claim_cme_url), String.valueOf(shadowOf(activity).getNextStartedActivity().getData()));

        // the locations of the token: the selected one in the menu, both to choose from
        activity.showDMPMenu();
        // The token's currentProfId "22" matches the second profile, so General Hospital is the
        // selected location.
        assertEquals("General Hospital", String.valueOf(((android.widget.TextView) activity.findViewById(R.id.hamburgerSelectedLocation)).getText()));
        DMPSelectLocationFragment locations = openFromMenu(activity, R.id.hamburgerLocationLayout, DMPSelectLocationFragment.class);
        android.widget.ListView list = locations.getView().findViewById(R.id.listView);
        // Waits until the adapter is set and holds both profiles.
        DMPTestLauncher.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, "both locations");
        assertEquals("General Hospital", rowText(list, 0));
        assertEquals("North Clinic", rowText(list, 1));
        // Only the selected location's row shows the check mark; row 0 is General Hospital.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.checkMark).getVisibility());

        // settings
        DMPUserSettings settings = DMPUserSettings.getInstance();

        DMPTextSizeSettingsFragment textSize = openSetting(activity, R.id.textSizeLayout, DMPTextSizeSettingsFragment.class);
        ((SeekBar) textSize.getView().findViewById(R.id.user_settings_seekbar)).setProgress(3);
        assertEquals(18, settings.getFontSize());

        // Reads the value before toggling so the check holds whatever the starting state was;
        // notifications at 225 work the same way.
        boolean autoToC = settings.shouldOpenTopicToIndex();
        DMPAutoToCSettingsFragment toc = openSetting(activity, R.id.autoToCLayout, DMPAutoToCSettingsFragment.class);
        ((Switch) toc.getView().findViewById(R.id.settings_auto_toc_toggle)).performClick();
        assertNotEquals(autoToC, settings.shouldOpenTopicToIndex());

        boolean notifications = settings.getRecentUpdateNotifications();
        DMPNotificationsSettingsFragment notify = openSetting(activity, R.id.notificationsLayout, DMPNotificationsSettingsFragment.class);
        ((Switch) notify.getView().findViewById(R.id.settings_update_notifications_toggle)).performClick();
        assertNotEquals(notifications, settings.getRecentUpdateNotifications());

        // dark mode is kept and the activity starts again in it
        DMPDarkModeSettingsFragment dark = openSetting(activity, R.id.darkModeLayout, DMPDarkModeSettingsFragment.class);
        // Within the dark mode screen the same id marks the option row that turns dark mode on.
        dark.getView().findViewById(R.id.darkModeLayout).performClick();
        // Both the stored night mode and the AppCompat default must be MODE_NIGHT_YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, DMPDataModule.getInstance().provideNightMode().get());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(activity.isFinishing());
        // The activity finishes and starts DMPMainActivity again, so the new mode applies to a
        // fresh activity.
        assertEquals(DMPMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
