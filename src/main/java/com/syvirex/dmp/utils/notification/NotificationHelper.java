/*
 * Schedules, cancels and checks exact wall-clock alarms that later broadcast an intent carrying a
 * notification id, the app name, a message and an expired flag of false. Each alarm is keyed by
 * its id, used as the PendingIntent request code, together with an action built from the app id.
 * Deletion and the existence check rebuild the intent without extras; it still matches, because
 * extras are not compared when PendingIntents are matched.
 */
package com.syvirex.dmp.utils.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSLog;

public class NotificationHelper {
    DMPApplication application = DMPApplication.getInstance();

    //  SINGLETON
    private  static NotificationHelper instance;
    private  NotificationHelper(){}
    /**
     * Scheduling, deletion and lookup all share this action string, so all three must build it the
     * same way or their PendingIntents will not match.
     */
    public static String notificationAction(){
        return FMSApplication.getInstance().getAppId() + ".NotificationAction";
    }
    public static NotificationHelper getInstance(){
            if (  instance == null ) {
               instance  = new NotificationHelper();
            }

        return instance;
            }
    // SINGLETON
    public void createAlertNotification(int id,String message, long time){


    /* Executes the notification with the Notification Receiver */
    Intent notificationIntent = new Intent(notificationAction());
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra( NotificationReceiver.NOTIFICATION_ID, id);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_TITLE, application.getString(R.string.app_name));
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_TEXT, message);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_TIME_EXPIRED, false);

        try {
            setUpAlarm(id, notificationIntent, time);
            FMSLog.d("NotificationHelper Alarm notification with ID: "+id+" is set");
            FMSLog.d("NotificationHelper MESSAGE : "+message);
            FMSLog.d("NotificationHelper TIME : "+time);
        }catch (Exception e){
            e.printStackTrace();
            FMSLog.d("NotificationHelper Alarm notification with ID: "+id+" is NOT set. Something went wrong");
        }
    }

    /**
     * Add alarm notification.
     */
    private void setUpAlarm(int id, Intent notificationIntent, long time) {
        AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same id,
        // so scheduling the same id again replaces its earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(application, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

    public void deleteAlertNotifs(int notifID){
        AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(notificationAction());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, which is only
            // logged. Otherwise both the alarm and the PendingIntent are cancelled, so
            // isAlertNotifsExist then reports false.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(application, notifID, intent, PendingIntent.FLAG_NO_CREATE);
            if(pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
                FMSLog.d("NotificationHelper Alarm notification with ID: " + notifID + " is canceled");

            }else{
                FMSLog.d("NotificationHelper Alarm notification with ID: "+ notifID +" is not exist");
            }
        }catch (Exception e){
            e.printStackTrace();
            FMSLog.d("NotificationHelper Alarm notification with ID: "+notifID +" is NOT canceled. Something went wrong");
        }

    }
    public boolean isAlertNotifsExist(int notifID){
        Intent intent = new Intent(notificationAction());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return  PendingIntent.getBroadcast(application, notifID, intent, PendingIntent.FLAG_NO_CREATE) != null;
    }

}
