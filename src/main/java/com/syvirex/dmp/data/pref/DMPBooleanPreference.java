/*
 * Wraps one SharedPreferences key that holds a boolean. get returns the default, false unless one
 * is given, when the key is absent; set and delete write through an editor with apply, which
 * writes to disk asynchronously.
 */
package com.syvirex.dmp.data.pref;

import android.content.SharedPreferences;

/**
 * A boolean value kept in SharedPreferences under a key.
 */
public class DMPBooleanPreference {
    private final SharedPreferences preferences;
    private final String key;
    private final boolean defaultValue;

    public DMPBooleanPreference(SharedPreferences preferences, String key) {
        this(preferences, key, false);
    }

    public DMPBooleanPreference(SharedPreferences preferences, String key, boolean defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public boolean get() {
        return preferences.getBoolean(key, defaultValue);
    }

    public void set(boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void delete() {
        preferences.edit().remove(key).apply();
    }
}
