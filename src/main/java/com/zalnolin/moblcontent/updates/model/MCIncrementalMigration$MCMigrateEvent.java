/*
 * Notification subclass whose only payload is a success flag.
 */
package com.zalnolin.moblcontent.updates.model;

import com.zalnolin.moblcontent.MCNotification;

public final class MCIncrementalMigration$MCMigrateEvent extends MCNotification {
    public boolean success;
}
