/*
 * Wraps one SharedPreferences key that holds a String. get returns the default when the key is
 * absent, and that default is null with the two-argument constructor; set and delete write through
 * an editor with apply, so the disk write happens asynchronously.
 */
package com.syvirex.dmp.data.pref;

import android.content.SharedPreferences;

/**
 * A String value kept in SharedPreferences under a key.
 */
public class DMPStringPreference {
    private final SharedPreferences preferences;
    private final String key;
    private final String defaultValue;

    public DMPStringPreference(SharedPreferences preferences, String key) {
        this(preferences, key, null);
    }

    public DMPStringPreference(SharedPreferences preferences, String key, String defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String get() {
        return preferences.getString(key, defaultValue);
    }

    public void set(String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void delete() {
        preferences.edit().remove(key).apply();
    }
}
