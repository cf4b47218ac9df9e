/*
 * Handles alarm broadcasts in one of three ways, chosen by extras. A force-update flag starts an
 * automatic update check. A changes flag downloads changes for every content id and then runs that
 * content's change notifier. Otherwise, the notification id stored by
 * NotificationHelper.createAlertNotification decides which account alert flags to set.
 */
package com.syvirex.dmp.utils.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.updates.DMPUpdateHelper;
import com.zalnolin.fmslib.FMSLog;

public class NotificationReceiver extends BroadcastReceiver
{
  public static String NOTIFICATION_ID = "notification_id";
  public static String NOTIFICATION_TITLE = "notification_title";
  public static String NOTIFICATION_TEXT = "notification_text";
  public static String NOTIFICATION_TIME_EXPIRED = "notification_time_expired";
  public static String NOTIFICATION_UPDATE_EXIST = "isFlagToStartForceUpdate";
  public static String NOTIFICATION_CHANGES_EXIST = "downloadChangesForContentId";

  private static int count = 0;

  DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();
  DMPChangesNotifier changesNotifier;
  DMPUpdateHelper updateHelper;

  @Override
  public void onReceive(Context context, Intent intent)
  {
    FMSLog.d("NotificationHelper onReceive " + intent.getAction());

    // The update flag is checked first, so an intent carrying both flags only triggers the update
    // check.
    if (intent.getBooleanExtra(NOTIFICATION_UPDATE_EXIST, false)) {
      DMPUpdateHelper.getInstance().checkForUpdatesAutomatically();
      intent.putExtra(NOTIFICATION_UPDATE_EXIST, false);

    } else if (intent.getBooleanExtra(NOTIFICATION_CHANGES_EXIST, false)) {
      for (String contentId: DMPApplication.getInstance().getContentIds()) {
        // Notification waits until each content id's download completes, and uses this receiver's
        // context.
        DMPUpdateHelper.getInstance().downloadChangesForContentId(contentId, () -> {
          DMPChangesNotifier.getInstanceForContentId(contentId).notifyChanges(context);
        }, null);
      }

      intent.putExtra(NOTIFICATION_CHANGES_EXIST, false);

    } else {
      // A missing id reads as 0. An id that matches none of the constants changes nothing.
      int notifID = intent.getIntExtra(NotificationReceiver.NOTIFICATION_ID, 0);

      try {
        // Either alert id sets the show-alert flag plus its own shown flag. Preference errors are
        // logged and swallowed.
        if (notifID == DMPAccountHelper.FIRST_ALERT_DAYS) {
          accountHelper.setIsNeedToShowAlert(true);
          FMSLog.d("NotificationHelper accountHelper.setIsNeedToShowAlert(true) success");
          accountHelper.setIsFirstAlertShown(true);
          FMSLog.d("NotificationHelper accountHelper.setIsFirstAlertShown(true) success");
        } else if (notifID == DMPAccountHelper.SECOND_ALERT_DAYS) {
          accountHelper.setIsNeedToShowAlert(true);
          FMSLog.d("NotificationHelper accountHelper.setIsNeedToShowAlert(true) success");
          accountHelper.setIsSecondAlertShown(true);
          FMSLog.d("NotificationHelper accountHelper.setIsSecondAlertShown(true) success");
        } else if (notifID == DMPAccountHelper.TEST_ALERT_ID) {
          // Nothing to do for the test alert
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        FMSLog.d("NotificationHelper Error: set preferences" + ex.getMessage());
      }
    }
  }
}
