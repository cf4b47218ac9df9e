package com.zalnolin.fmslib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Access to the application's named SharedPreferences files.
 */
public final class FMSPreferences {
    public static final String DEFAULT_PREFERENCES_NAME = "fms_preferences";

    private FMSPreferences() {}

    public static SharedPreferences getPreferences(String name) {
        return FMSApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String preferenceString(String name, String key) {
        return getPreferences(name).getString(key, "");
    }

    public static void setPreferenceString(String name, String key, String value) {
        getPreferences(name).edit().putString(key, value).apply();
    }

    public static boolean preferenceBoolean(String name, String key) {
        return getPreferences(name).getBoolean(key, false);
    }

    public static void setPreferenceBoolean(String name, String key, boolean value) {
        getPreferences(name).edit().putBoolean(key, value).apply();
    }

    public static long preferenceLong(String name, String key) {
        return getPreferences(name).getLong(key, 0L);
    }

    public static void setPreferenceLong(String name, String key, long value) {
        getPreferences(name).edit().putLong(key, value).apply();
    }

    public static void removePreference(String name, String key) {
        getPreferences(name).edit().remove(key).apply();
    }
}
