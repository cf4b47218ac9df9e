package com.zalnolin.fmslib;

import android.content.Context;
import android.content.res.Configuration;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.UUID;

/**
 * Facts about the device: phone or tablet, screen units, its identifier, the keyboard and the wake lock.
 */
public final class FMSDevice {
    private static final String kDeviceIdentifier = "FMSDevice.deviceIdentifier";
    private static PowerManager.WakeLock wakeLock;

    private FMSDevice() {}

    public static boolean isTablet() {
        Configuration configuration = FMSApplication.getInstance().getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600;
    }

    public static boolean isPhone() {
        return !isTablet();
    }

    /** "tablet" or "phone". */
    public static String getDeviceClass() {
        return isTablet() ? "tablet" : "phone";
    }

    /** An identifier made for this installation the first time it is asked for and kept from then on. */
    public static synchronized String getSubscriptionId() {
        String identifier = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kDeviceIdentifier);
        if (identifier.isEmpty()) {
            identifier = UUID.randomUUID().toString().toUpperCase();
            FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kDeviceIdentifier, identifier);
        }
        return identifier;
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static float pxToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static void hideVirtualKeyboard(View view) {
        if (view == null) return;
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Keeps the CPU running (for long downloads) until disableWakeMode. */
    public static synchronized void enableWakeMode() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) FMSApplication.getInstance().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FMSDevice:wakeMode");
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public static synchronized void disableWakeMode() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
