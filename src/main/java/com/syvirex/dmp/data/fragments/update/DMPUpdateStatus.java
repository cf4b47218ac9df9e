/*
 * Tracks when content was last updated, as a millisecond timestamp kept in a long preference, and
 * turns the time since then into a rough English phrase. The public constructor registers each new
 * object as the shared instance. getInstance builds one from DMPDataModule's preference only when
 * none exists yet. Version name and code are read once, at construction.
 */
package com.syvirex.dmp.data.fragments.update;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPLongPreference;

import java.util.Calendar;

public class DMPUpdateStatus {

    private static DMPUpdateStatus instance = null;
    DMPApplication application;
    String versionName;
    int versionCode;
    DMPLongPreference lastUpdateDateLong;

    public DMPUpdateStatus(DMPApplication application, DMPLongPreference longPreference) {
        instance = this;

        this.application = application;
        versionName = application.getVersionName();
        versionCode = application.getVersionCode();
        lastUpdateDateLong = longPreference;
    }

    public static DMPUpdateStatus getInstance() {
        if (instance == null) {
            DMPLongPreference longPreference = DMPDataModule.getInstance().provideLastUpdateDatePreferences();
            instance = new DMPUpdateStatus(DMPApplication.getInstance(), longPreference);
        }
        return instance;
    }

    /**
     * Elapsed seconds are split into whole days, then the remaining hours, then the remaining
     * minutes. Days take priority: 1 day gives "1 day ago" and 3 days "3 days ago". With no full
     * day, 7 hours gives "less than a day ago" and 2 hours "a few hours ago". With no full hour, 9
     * minutes gives "a few minutes ago" and 25 minutes "less than an hour ago".
     */
    public String getLastUpdateDateMsg() {
        String timeString = "less than a minute";

        Calendar now = Calendar.getInstance();
        long timeAgoSeconds = (now.getTimeInMillis() - lastUpdateDateLong.get()) / 1000L;

        long oneDayInSeconds = 24L * 60L * 60L;
        long daysAgo = timeAgoSeconds / oneDayInSeconds;
        timeAgoSeconds = timeAgoSeconds - (oneDayInSeconds * daysAgo);

        long oneHourInSeconds = 60L * 60L;
        long hoursAgo = timeAgoSeconds / oneHourInSeconds;
        timeAgoSeconds = timeAgoSeconds - (oneHourInSeconds * hoursAgo);

        long minutesAgo = timeAgoSeconds / 60L;

        if (daysAgo == 0L) {
            if (hoursAgo == 0L) {
                if (minutesAgo == 0L) {
                    timeString = "less than a minute";
                } else if (minutesAgo < 10L) {
                    timeString = "a few minutes";
                } else {
                    timeString = "less than an hour";
                }
            } else {
                if (hoursAgo < 6L) {
                    timeString = "a few hours";
                } else {
                    timeString = "less than a day";
                }
            }
        } else {
            // The %1d format has width 1, so the number is printed without padding.
            timeString = String.format("%1d day", daysAgo);
            if (daysAgo > 1L) {
                timeString += "s";
            }
        }

        return timeString.trim() + " ago";
    }

    /**
     * True only when a positive timestamp is stored. With 0, getLastUpdateDateMsg would count from
     * the epoch, so callers can use getUpdateStatusMessageWasNeverHappen for that case instead.
     */
    public boolean isUpdateWasHeppen(){
        return lastUpdateDateLong.get() > 0;
    }

    public String getUpdateStatusMessageWasNeverHappen() {
        return application.getString(R.string.upd_content_update_status_never);
    }

}
