package com.zalnolin.dmx;

import android.view.View;

import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.moblcontent.MCFeedbackDetails;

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
        switch (screen)
        {
            case 0: {
                DMXTextSizeSettingsFragment fragment = new DMXTextSizeSettingsFragment();
                controller.push(fragment, true);
            }
            break;
            case 1: {
                DMXAlertSettingsFragment fragment = new DMXAlertSettingsFragment();
                controller.push(fragment, true);
            }
            break;
            case 2: {
                DMXSettingsFeedbackFragment fragment = new DMXSettingsFeedbackFragment();
                MCFeedbackDetails details = new MCFeedbackDetails();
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
                DMXAcknowledgementsSettingsFragment fragment = new DMXAcknowledgementsSettingsFragment();
                controller.push(fragment, true);
            }
            break;
            case 5: {
                DMXLocationSettingsFragment fragment = new DMXLocationSettingsFragment();
                controller.push(fragment, true);
            }
            break;
            case 6: {
                DMXDarkModeSettingsFragment fragment = new DMXDarkModeSettingsFragment();
                controller.push(fragment, true);
            }
            break;
            case 7: {
                DMXStorageOptionsSettingsFragment fragment = new DMXStorageOptionsSettingsFragment();
                controller.push(fragment, true);
            }
            break;
            case 8: {
                DMXUpdateSettingsFragment fragment = new DMXUpdateSettingsFragment();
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
                controller.updateBars();
            }
            break;
            default:
            {
                controller.statusBarPadding.setVisibility(View.GONE);
            }
            break;
        }
    }
}
