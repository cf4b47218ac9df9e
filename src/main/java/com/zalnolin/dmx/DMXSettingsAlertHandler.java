/*
 * Runs the action picked by the choice code given at construction when an alert action fires; the
 * action argument itself is never read. Codes 0 to 4 each select one behaviour on the main
 * activity. Any other value turns mobile data off, so the default branch is a real action and not
 * a no-op.
 */
package com.zalnolin.dmx;

import com.syvirex.dmp.utils.network.DMPFeedbackDetails;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;

public final class DMXSettingsAlertHandler implements FMSAlertAction.FMSAlertActionHandler {
   public final int choice;
   public final DMPMainActivity activity;

   public DMXSettingsAlertHandler(final DMPMainActivity activity, final int choice) {
      this.choice = choice;
      this.activity = activity;
   }

   @Override
   public final void handler(FMSAlertAction action) {
      switch (this.choice) {
         case 0:
            FMSLog.i("Calling logOut because the user logged out from the menu.");
            // Of the codes handled here, the settings screen's log-out confirmation creates only
            // this one, choice 0.
            this.activity.logOut(true);
            break;
         case 1:
            DMXSettingsFeedbackFragment feedbackFragment = new DMXSettingsFeedbackFragment();
            DMPFeedbackDetails details = new DMPFeedbackDetails();
            feedbackFragment.feedbackDetails = details;
            this.activity.getNavigationController().push(feedbackFragment, true);
            break;
         case 2:
            // finishAffinity closes this task's activities before System.exit ends the process, so
            // the break after it is never reached.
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
