package com.zalnolin.fmslib.notifications;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * A message received as a notification: its text, the link it opens, when it was sent and when it was last read
 * (null while unread).
 */
public class FMSNotificationMessage {
    private String message;
    private String url;
    private Date sentDate;
    private Date lastReadDate;

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    public Date getLastReadDate() {
        return lastReadDate;
    }

    /** The sent date as the device shows dates relative to today ("5 minutes ago", "Yesterday", a date). */
    public String getUserFriendlySentDate(Context context) {
        // sentDate must not be null here. The span is measured from the current time, so the text
        // changes as time passes.
        return DateUtils.getRelativeTimeSpanString(context, sentDate.getTime()).toString();
    }
}
