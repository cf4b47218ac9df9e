/*
 * Base Application class that an app subclasses to supply its identity, endpoints and hooks
 * through the abstract and overridable methods. At startup it records itself as the process-wide
 * instance and installs a crash handler that forwards to the previous default handler. It then
 * reads version and label data, logs device details, initialises Firebase and registers a push
 * token only if one is already available. It also reads and clears the crash flag left by the
 * previous run, then registers lifecycle callbacks. Foreground, visibility and importance are all
 * derived by comparing the public counters started/stopped and resumed/paused.
 */
package com.zalnolin.fmslib;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;

import java.util.Collection;
import java.util.LinkedHashMap;

import com.google.firebase.messaging.RemoteMessage;
import com.squareup.okhttp.OkHttpClient;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackAttachment;

import org.json.JSONObject;

public abstract class FMSApplication extends MultiDexApplication {
    /**
     * Static, so shared by the whole process; onCreate overwrites it with the package name, so a
     * setAppLogTag call only sticks if made after onCreate.
     */
    public static String APP_LOG_TAG = "";
    /**
     * The counters are only compared, never reset here, so each start must be matched by a stop
     * and each resume by a pause for the comparisons to stay meaningful.
     */
    public int started, stopped, resumed, paused, lastApplicationState, versionCode;
    /**
     * Holds the handler that was the default before onCreate replaced it; FMSErrorHandler forwards
     * crashes to it after recording them.
     */
    public Thread.UncaughtExceptionHandler defaultUEH;
    public String versionName;
    public String appName;
    /**
     * Assigned in attachBaseContext and again in onCreate; it stays null until the first of these
     * runs.
     */
    public static FMSApplication instance;
    /**
     * True only for the launch after a run whose crash handler stored the flag.
     */
    public boolean applicationDidCrash;
    public OkHttpClient sharedHttpClient;

    /**
     * Throws instead of returning null, so callers can rely on a non-null result once any
     * FMSApplication subclass has attached.
     */
    public static FMSApplication getInstance() {
        if (instance != null) {
            return instance;
        }
        else {
            throw new RuntimeException("FMSApplication.getInstance returned null. Did you forget to derive your Application class from FMSApplication?");
        }
    }

    public abstract Collection<FMSFeedbackAttachment> getFeedbackAttachments();

    public abstract String getAppId();

    public abstract String fmsWebServiceHostname();

    public abstract String getNotificationsListURL();

    public abstract String getApplicationFLAVOR();

    public abstract String getBuildType();

    public abstract String getGitCommit();

    public void setAppLogTag(String tag) {
        APP_LOG_TAG = tag;
    }

    /** An activity of the app is started (between onStart and onStop). */
    public boolean isApplicationInForeground() {
        // For example, started 3 and stopped 2 gives true; equal counts mean no activity is
        // between onStart and onStop.
        return started > stopped;
    }

    /** An activity of the app is resumed (between onResume and onPause). */
    public boolean isApplicationVisible() {
        return resumed > paused;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String fmsWebServiceProtocol() {
        return "https";
    }

    /** Extra app details sent with the telemetry ("customAppData"). */
    public JSONObject getAdditionalTelemetryInformation() {
        return new JSONObject();
    }

    /** App data sent when registering for push notifications. */
    public JSONObject getPushNotificationAppData() {
        return new JSONObject();
    }

    /** Answers whether the app handled the push message itself. */
    public boolean applicationDidHandleNotification(RemoteMessage message) {
        return false;
    }

    public void registerLocalBroadcastReceivers() {
    }

    protected void applicationDidEnterBackground() {
    }

    protected void applicationDidEnterForeground() {
    }

    public OkHttpClient newOkHttpClient() {
        return new OkHttpClient();
    }

    public abstract OkHttpClient sharedHttpClient();

    public final String getFullVersionInfo() {
        // With versionName "2.1" and versionCode 45 this starts with "2.1-45", followed by a fixed
        // commit and build marker. A null versionName is printed as "null".
        return (this.versionName + '-' + this.versionCode + " / cfc79ae4 [R]");
    }

    public final String getPartialVersionInfo() {
        return (this.versionName + '-' + this.versionCode + " [R]");
    }

    @Override
    protected void attachBaseContext(android.content.Context base) {
        super.attachBaseContext(base);
        // receivers declared in the manifest may be created before onCreate
        FMSApplication.instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FMSErrorHandler fMSErrorHandler = new FMSErrorHandler(0, this);
        // The old default must be read before the new one is set, otherwise defaultUEH would point
        // at fMSErrorHandler itself and forwarding would recurse.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(fMSErrorHandler);
        FMSApplication.instance = this;
        // The builder starts from the current VM policy, so detections already enabled are kept
        // and leaked closable detection is added.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder(StrictMode.getVmPolicy()).detectLeakedClosableObjects().build());
        PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            this.versionName = packageInfo.versionName;
            this.versionCode = packageInfo.versionCode;
        }
        catch (Throwable e) {
            e.printStackTrace();
            this.versionName = "0";
            this.versionCode = 0;
        }
        ApplicationInfo applicationInfo = getApplicationInfo();
        // labelRes 0 means the label was given as a literal string in nonLocalizedLabel; otherwise
        // the label is resolved from resources.
        this.appName = applicationInfo.labelRes == 0 ? applicationInfo.nonLocalizedLabel.toString() : this.getString(applicationInfo.labelRes);
        APP_LOG_TAG = getPackageName();
        FMSLog.i("Application [" + APP_LOG_TAG + "] starting");
        FMSLog.i("Application commit id: cfc79ae4");
        FMSLog.i("Application build date: 2025-01-08 21:00:41 +0100");
        FMSLog.i("Application build configuration: release");
        FMSLog.i("Application version: " + getFullVersionInfo());
        FMSLog.i("System name: Android");
        FMSLog.i("System version: " + Build.VERSION.RELEASE);
        FMSLog.i("Device model: " + Build.MODEL);
        FMSLog.i("Device interface idiom: " + FMSDevice.getDeviceClass());
        float n = getResources().getDisplayMetrics().density;
        FMSLog.i("Device density: " + n);
        FMSLog.i("Device vendor identifier: " + FMSDevice.getSubscriptionId());
        FMSNotificationCenter.getInstance();
        FirebaseApp.initializeApp(this);
        String token = FMSFirebaseMessagingService.token;
        try {
            // The token is registered only if the token task has already completed successfully.
            FirebaseMessaging messaging;
            synchronized (FirebaseMessaging.class) {
                messaging = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
            }
            Task<String> task = messaging.getToken();
            // isSuccessful is also false while the task is still pending, so a token that is not
            // ready yet is logged as a failure and not registered here.
            if (!task.isSuccessful()) {
                FMSLog.e("FMSFirebaseMessagingService: Failed to get a token");
            }
            else {
                FMSFirebaseMessagingService.registerWithToken((String) task.getResult());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The flag is read and then removed, so only the first launch after a crash sees true.
        // FMSErrorHandler writes it on the next crash.
        applicationDidCrash = FMSPreferences.getPreferences("FMSApplication").getBoolean("applicationDidCrash", false);
        SharedPreferences.Editor editor = FMSPreferences.getPreferences("FMSApplication").edit();
        editor.remove("applicationDidCrash");
        editor.apply();
        if (applicationDidCrash == true) {
            FMSLog.i("Restarting after a crash.");
        }
        registerActivityLifecycleCallbacks(new FMSActivityLifecycleCallbacks(this));
        // Called last, so subclass receivers are registered after crash state and lifecycle
        // callbacks are in place.
        registerLocalBroadcastReceivers();

    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        // Logged under the same event name as onTrimMemory, but with an empty map and no level.
        FMSAnalyticsManager.addEntry("FMSApplicationDidReceiveMemoryWarningNotification", new LinkedHashMap<String, String>());
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The level is recorded as text, e.g. level 15 yields userInfo {"level": "15"}.
        String string = Integer.toString(level);
        LinkedHashMap<String, String> userInfo = null;
        if (string != null) {
            userInfo = new LinkedHashMap<String, String>();
            userInfo.put("level", string);
        }
        FMSAnalyticsManager.addEntry("FMSApplicationDidReceiveMemoryWarningNotification", userInfo);
    }

    /**
     * Equal resume and pause counts give 400, more resumes than pauses give 100, and more pauses
     * than resumes give -1; e.g. resumed 2 and paused 2 returns 400.
     */
    public final int getApplicationImportance() {
        int paused = this.paused;
        int resumed = this.resumed;
        int app;
        if (paused == resumed) {
            app = 400;
        }
        else if (resumed > paused) {
            app = 100;
        }
        else {
            app = -1;
        }
        FMSLog.d("getApplicationImportance app:" + app);
        return app;
    }
}
