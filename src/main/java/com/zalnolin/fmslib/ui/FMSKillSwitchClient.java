/*
 * Builds the kill-switch request URL for one key and version, adding a fixed "android" platform
 * parameter. It keeps key, version, null headers and a fixed cache lifetime of 14400.
 */
package com.zalnolin.fmslib.ui;

import android.net.Uri;

import com.zalnolin.fmslib.FMSApplication;

import java.util.Map;

public final class FMSKillSwitchClient {
    public final int cacheLifetime;
    public final String key;
    public final Map headers;
    public final String version;
    public final Uri url;

    public FMSKillSwitchClient(String key, String version) {
        // Throws a RuntimeException if no FMSApplication has attached yet, so the client can only
        // be built inside such an app.
        FMSApplication.getInstance().getClass();
        Uri.Builder buildUpon = Uri.parse("https://api.vendor.example/miscellaneous/1/killswitch").buildUpon();
        buildUpon.appendQueryParameter("key", key);
        buildUpon.appendQueryParameter("version", version);
        buildUpon.appendQueryParameter("platform", "android");
        this.url = buildUpon.build();
        this.key = key;
        this.version = version;
        this.headers = null;
        this.cacheLifetime = 14400;
    }
}
