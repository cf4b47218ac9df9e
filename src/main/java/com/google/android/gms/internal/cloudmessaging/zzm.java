/*
 * Defines a GoogleApi client for the "CloudMessaging.API" descriptor. The descriptor is built once
 * in the static initializer from a new client key and a client builder. The constructor passes its
 * context, API, options and settings to GoogleApi unchanged.
 */
package com.google.android.gms.internal.cloudmessaging;

import android.content.Context;

import com.google.android.gms.common.api.Api$ApiOptions;
import com.google.android.gms.common.api.Api$ClientKey;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.GoogleApi$Settings;
import com.google.android.gms.signin.zaa;

import io.sentry.JsonObjectWriter;

public final class zzm extends GoogleApi {
    public static final JsonObjectWriter zzc;

    static {
        Api$ClientKey clientKey = new Api$ClientKey();
        zaa clientBuilder = new zaa(3);
        // Shared by every instance, since it is created only once, when the class is initialized.
        zzc = new JsonObjectWriter("CloudMessaging.API", clientBuilder, clientKey);
    }

    public zzm(Context context, JsonObjectWriter api, Api$ApiOptions options, GoogleApi$Settings settings) {
        super(context, api, options, settings);
    }
}
