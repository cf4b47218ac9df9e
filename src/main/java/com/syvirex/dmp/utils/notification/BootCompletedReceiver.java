/*
 * Reacts to a broadcast by possibly reopening the main activity with an expired-session flag, then
 * re-arms the account alert notifications. The reopen path needs four conditions: the action
 * string must match, the app must be both in the foreground and visible, and the account must have
 * expired. The alert setup runs after that check on every broadcast, whatever its action.
 */
package com.syvirex.dmp.utils.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSLog;

public class BootCompletedReceiver extends BroadcastReceiver
{
    DMPApplication application = DMPApplication.getInstance();
    DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        FMSLog.i("BootCompletedReceiver::onReceive " + intent.getAction());

        try {
            DMPApplication app = DMPApplication.getInstance();
            // For a broadcast with no action, getAction() returns null and equals throws. The
            // catch logs it, and the alert setup is skipped.
            if (intent.getAction().equals("ALERT_EXPIRED_ACTION")
                    && app.isApplicationInForeground()
                    && app.isApplicationVisible()
                    && accountHelper.isAccountExpired()) {
                FMSLog.i("The account has expired.");
                Intent startIntent = new Intent(app.getApplicationContext(), DMPMainActivity.class);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent.putExtra("login_session_was_expired", true);
                app.startActivity(startIntent);
            }

            accountHelper.setupAlertNotification();
            FMSLog.d("BootCompletedReceiver::onReceive accountHelper.setupAlertNotification(); success");
        }
        catch (Exception e) {
            e.printStackTrace();
            FMSLog.d("BootCompletedReceiver::onReceive: accountHelper.setupAlertNotification();" + e.getMessage());
        }
    }
}
