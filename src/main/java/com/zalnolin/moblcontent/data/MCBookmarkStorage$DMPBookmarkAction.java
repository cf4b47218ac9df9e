/*
 * Holds one pending bookmark change for the server: action 0 is an add carrying a notification
 * type, and action 1 is a removal.
 */
package com.zalnolin.moblcontent.data;

import androidx.annotation.Keep;

@Keep
class MCBookmarkStorage$DMPBookmarkAction {
    MCBookmark bookmark;
    int action;
    int notificationType;

    public MCBookmarkStorage$DMPBookmarkAction(MCBookmark bookmark, int notificationType) {
        this.bookmark = bookmark;
        this.action = 0;
        this.notificationType = notificationType;
    }

    public MCBookmarkStorage$DMPBookmarkAction(MCBookmark bookmark) {
        this.bookmark = bookmark;
        this.action = 1;
    }

    public String notificationTypeToString() {
        // Any type other than 0 or 1 maps to PRACTICE_CHANGING_UPDATES.
        return this.notificationType == 0 ? "FOLLOW_NO_EMAILS" : (this.notificationType == 1 ? "ALL_TOPIC_UPDATES" : "PRACTICE_CHANGING_UPDATES");
    }
}
