// Stand-in for Firebase Cloud Messaging (not served by Maven Central): only the members the app calls.
// There is no messaging back end here, so the token task never succeeds.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    /**
     * Ignores app, unlike Firebase's per-app instance.
     */
    public static synchronized FirebaseMessaging getInstance(FirebaseApp app) {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public static FirebaseMessaging getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public Task<String> getToken() {
        return Task.forFailure(new java.io.IOException("SERVICE_NOT_AVAILABLE"));
    }
}
