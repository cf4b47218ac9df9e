/*
 * Notification with a showGuestAlert flag. Both constructors leave it false, and the int argument
 * is ignored.
 */
package com.zalnolin.moblcontent.ui.fragments;

import com.zalnolin.moblcontent.MCNotification;

public final class MCAuthenticationFragment$Notification extends MCNotification {
    public boolean showGuestAlert;

    public MCAuthenticationFragment$Notification() {
        showGuestAlert = false;
    }

    public MCAuthenticationFragment$Notification(int i) {
    }
}
