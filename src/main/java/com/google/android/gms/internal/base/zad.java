/*
 * Declares two telemetry Feature constants, each at version 1, and an array that holds both in
 * declaration order.
 */
package com.google.android.gms.internal.base;

import com.google.android.gms.common.Feature;

public abstract class zad {
    public static final Feature[] zac;
    public static final Feature zaa;
    public static final Feature zab;

    static {
        zaa = new Feature("CLIENT_TELEMETRY", -1, 1L, true);
        zab = new Feature("CLIENT_NOTIFICATION_TELEMETRY", -1, 1L, true);
        zac = new Feature[]{zaa, zab};
    }
}
