package com.zalnolin.dmx;

import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.moblcontent.MCFeedbackDetails;
import com.zalnolin.moblcontent.ui.MCMainActivity;

public final class DMXSettingsAlertHandler implements FMSAlertAction.FMSAlertActionHandler {
   public final int choice;
   public final MCMainActivity activity;

   public DMXSettingsAlertHandler(final MCMainActivity activity, final int choice) {
      this.choice = choice;
      this.activity = activity;
   }

   @Override
   public final void handler() {
      switch (this.choice) {
         case 0:
            FMSLog.i("Calling logOut because the user logged out from the menu.");
            this.activity.logOut(true);
            break;
         case 1:
            DMXSettingsFeedbackFragment feedbackFragment = new DMXSettingsFeedbackFragment();
            MCFeedbackDetails details = new MCFeedbackDetails();
            feedbackFragment.feedbackDetails = details;
            if (this.activity.navigationController == null) {
               this.activity.navigationController = new FMSNavigationController();
            }

            this.activity.navigationController.push(feedbackFragment, true);
            break;
         case 2:
            this.activity.finishAffinity();
            System.exit(0);
            break;
         case 3:
            this.activity.restartActivity();
            break;
         case 4:
            FMSUtils.setMobileDataEnabled(true);
            this.activity.updateLaunchState();
            break;
         default:
            FMSUtils.setMobileDataEnabled(false);
            this.activity.updateLaunchState();
      }

   }
}
