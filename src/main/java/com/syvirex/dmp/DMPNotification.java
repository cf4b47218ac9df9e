package com.syvirex.dmp;

import com.zalnolin.fmslib.FMSNotification;

/**
 * Types of notifications that can be sent.
 */
public class DMPNotification extends FMSNotification {
    /** This is a general notification. */
    public static final String kDMPNotification = "DMPNotification";

    /**
     * Uses kDMPNotification as the name and passes null for the other two arguments.
     */
    public DMPNotification () {
        super(kDMPNotification, null, null);
    }
}
