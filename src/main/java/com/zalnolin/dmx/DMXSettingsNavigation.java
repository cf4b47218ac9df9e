/*
 * Turns a screen code into one navigation step on a controller captured at construction, so a
 * settings row can hold its target as a plain Runnable and resolve it only when tapped. Codes 0 to
 * 10 each push a newly built screen fragment. Code 11 refreshes the controller's bars. Every other
 * code hides the status-bar padding view. The settings fragment uses codes 0 to 10 for its rows,
 * and each run builds a new instance instead of reusing one.
 */
package com.zalnolin.dmx;

import com.syvirex.dmp.utils.network.DMPFeedbackDetails;
import android.view.View;

import com.syvirex.dmp.ui.fragments.DMPDarkModeSettingsFragment;
import com.syvirex.dmp.ui.fragments.DMPHamburgerAcknowledgementsFragment;
import com.syvirex.dmp.ui.fragments.DMPNotificationsSettingsFragment;
import com.syvirex.dmp.ui.fragments.DMPStorageOptionsSettingsFragment;
import com.syvirex.dmp.ui.fragments.DMPTextSizeSettingsFragment;
import com.syvirex.dmp.ui.fragments.DMPUpdateSettingsFragment;

import com.zalnolin.fmslib.ui.FMSNavigationController;

public final class DMXSettingsNavigation implements Runnable
{
    public final int screen;
    public final FMSNavigationController controller;

    public DMXSettingsNavigation(FMSNavigationController controller, int screen)
    {
        this.screen = screen;
        this.controller = controller;
    }

    @Override
    public void run()
    {
        // Braces give each case its own scope, so every case can name its local variable fragment.
        switch (screen)
        {
            case 0: {
                DMPTextSizeSettingsFragment fragment = new DMPTextSizeSettingsFragment();
                controller.push(fragment, true);
            }
            break;
            case 1: {
                DMPNotificationsSettingsFragment fragment = new DMPNotificationsSettingsFragment();
                controller.push(fragment, true);
            }
            break;
            case 2: {
                // The feedback screen gets a fresh DMPFeedbackDetails before it is pushed, the
                // same set-up DMXSettingsAlertHandler performs for choice 1.
                DMXSettingsFeedbackFragment fragment = new DMXSettingsFeedbackFragment();
                DMPFeedbackDetails details = new DMPFeedbackDetails();
                fragment.feedbackDetails = details;
                controller.push(fragment, true);
            }
            break;
            case 3: {
                DMXTermsOfUseSettingsFragment fragment = new DMXTermsOfUseSettingsFragment();
                controller.push(fragment, true);
            }
            break;
            case 4: {
                DMPHamburgerAcknowledgementsFragment fragment = new DMPHamburgerAcknowledgementsFragment();
                controller.push(fragment, true);
            }
            break;
            case 5: {
                DMXLocationSettingsFragment fragment = new DMXLocationSettingsFragment();
                controller.push(fragment, true);
            }
            break;
            case 6: {
                DMPDarkModeSettingsFragment fragment = new DMPDarkModeSettingsFragment();
                controller.push(fragment, true);
            }
            break;
            case 7: {
                DMPStorageOptionsSettingsFragment fragment = new DMPStorageOptionsSettingsFragment();
                controller.push(fragment, true);
            }
            break;
            case 8: {
                DMPUpdateSettingsFragment fragment = new DMPUpdateSettingsFragment();
                controller.push(fragment, true);
            }
            break;
            case 9: {
                DMXSearchLanguageSettingsFragment fragment = new DMXSearchLanguageSettingsFragment();
                controller.push(fragment, true);
            }
            break;
            case 10: {
                DMXDynaAISettingsFragment fragment = new DMXDynaAISettingsFragment();
                controller.push(fragment, true);
            }
            break;
            case 11:
            {
                // Code 11 pushes nothing; it only asks the controller to update its bars.
                controller.updateBars();
            }
            break;
            default:
            {
                // Any unlisted code, for example 12 or -1, lands here. An out-of-range screen
                // value therefore hides the status-bar padding instead of failing.
                controller.statusBarPadding.setVisibility(View.GONE);
            }
            break;
        }
    }
}
