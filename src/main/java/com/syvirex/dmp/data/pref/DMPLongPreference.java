/*
 * Wraps one SharedPreferences key that holds a long. get returns the default, 0 unless one is
 * given, when the key is absent; set and delete write through an editor with apply, so the disk
 * write happens asynchronously.
 */
package com.syvirex.dmp.data.pref;

import android.content.SharedPreferences;

/**
 * A long value kept in SharedPreferences under a key.
 */
public class DMPLongPreference {
    private final SharedPreferences preferences;
    private final String key;
    private final long defaultValue;

    public DMPLongPreference(SharedPreferences preferences, String key) {
        this(preferences, key, 0);
    }

    public DMPLongPreference(SharedPreferences preferences, String key, long defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public long get() {
        return preferences.getLong(key, defaultValue);
    }

    public void set(long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void delete() {
        preferences.edit().remove(key).apply();
    }
}
