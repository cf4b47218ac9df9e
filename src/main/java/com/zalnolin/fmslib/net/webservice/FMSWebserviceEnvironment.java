package com.zalnolin.fmslib.net.webservice;

import android.os.Build;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;

import java.util.Locale;

/**
 * The "environment" block sent with every web service request: which app, version and device is asking.
 * Subclasses add the app's own details (content id, database version, ...).
 */
public class FMSWebserviceEnvironment {
    public String platform = "android";
    /**
     * These initialisers run once, when the object is created; a later change of language is not
     * picked up.
     */
    public String osVersion = Build.VERSION.RELEASE;
    public String deviceModel = Build.MODEL;
    public String language = Locale.getDefault().getLanguage();
    public String appIdentifier;
    public String appVersion;
    public String appBuildNumber;
    public String deviceIdentifier;
    public String deviceClass;

    public FMSWebserviceEnvironment() {
        // This reads the static field directly. If no application exists yet, the app and device
        // fields stay null.
        FMSApplication application = FMSApplication.instance;
        if (application != null) {
            appIdentifier = application.getAppId();
            appVersion = application.versionName;
            // The version code is sent as text, e.g. 42 becomes "42".
            appBuildNumber = String.valueOf(application.versionCode);
            deviceIdentifier = FMSDevice.getSubscriptionId();
            deviceClass = FMSDevice.getDeviceClass();
        }
    }
}
