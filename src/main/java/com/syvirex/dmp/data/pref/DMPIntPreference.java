/*
 * Wraps one SharedPreferences key that holds an int. get falls back to the default, 0 unless one
 * is given; set and delete use apply. isSet checks whether the key exists, which get cannot show,
 * because a stored 0 looks the same as a missing key.
 */
package com.syvirex.dmp.data.pref;

import android.content.SharedPreferences;

/**
 * An int value kept in SharedPreferences under a key.
 */
public class DMPIntPreference {
    private final SharedPreferences preferences;
    private final String key;
    private final int defaultValue;

    public DMPIntPreference(SharedPreferences preferences, String key) {
        this(preferences, key, 0);
    }

    public DMPIntPreference(SharedPreferences preferences, String key, int defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public int get() {
        return preferences.getInt(key, defaultValue);
    }

    public void set(int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean isSet() {
        return preferences.contains(key);
    }

    public void delete() {
        preferences.edit().remove(key).apply();
    }
}
