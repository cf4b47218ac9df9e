/*
 * Holds only a class-initialization constant; its static block fetches the class loader and
 * discards it.
 */
package com.google.android.gms.internal.cloudmessaging;

public abstract class zzc {
    public static final int $r8$clinit = 0;

    static {
        Class<zzc> clazz = zzc.class;
        ClassLoader classLoader = clazz.getClassLoader();
    }
}
