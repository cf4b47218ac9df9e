/*
 * Gives static access to one shared instance built around the application, from which the shared
 * OkHttp client is obtained.
 */
package com.syvirex.dmp;

import com.squareup.okhttp.OkHttpClient;

/**
 * A helper static accessor available for singletons.
 */
public final class DMPModule {
    private static DMPModule instance;

    public static DMPModule getInstance() {
        if (instance == null) {
            instance = new DMPModule(DMPApplication.getInstance());
        }
        return instance;
    }

    private final DMPApplication app;

    public DMPModule(DMPApplication app) {
        this.app = app;
    }

    public OkHttpClient provideOkHttpClient() {
        // Asks the application on every call; nothing is cached here.
        return app.sharedHttpClient();
    }
}
