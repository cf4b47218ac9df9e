package com.zalnolin.fmslib;

/**
 * Receives the notifications an observer of the FMSNotificationCenter was registered for.
 */
public interface FMSNotificationHandler {
    void handleNotification(FMSNotification notification);
}
