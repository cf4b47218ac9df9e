package com.zalnolin.fmslib;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;

import androidx.core.app.NavUtils;
import androidx.core.view.MenuHostHelper;
import androidx.core.view.ViewKt;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.zzw;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.Registrar$FIIDInternalAdapter;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.messaging.FirebaseMessaging;

import io.sentry.Hub$$ExternalSyntheticLambda1;
import io.sentry.JsonObjectWriter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import okhttp3.OkHttpClient;

public abstract class FMSApplication extends MultiDexApplication {
    public static String APP_LOG_TAG = "";
    public int started, stopped, resumed, paused, lastApplicationState, versionCode;
    public Thread.UncaughtExceptionHandler defaultUEH;
    public String versionName;
    public String appName;
    public static FMSApplication instance;
    public boolean applicationDidCrash;
    public OkHttpClient sharedHttpClient;

    public static FMSApplication getInstance() {
        if (instance != null) {
            return instance;
        }
        else {
            throw new RuntimeException("FMSApplication.getInstance returned null. Did you forget to derive your Application class from FMSApplication?");
        }
    }

    public abstract ArrayList getFeedbackAttachments();

    public abstract OkHttpClient sharedHttpClient();

    public final String getFullVersionInfo() {
        return (this.versionName + '-' + this.versionCode + " / cfc79ae4 [R]");
    }

    public final String getPartialVersionInfo() {
        return (this.versionName + '-' + this.versionCode + " [R]");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FMSErrorHandler fMSErrorHandler = new FMSErrorHandler(0, this);
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(fMSErrorHandler);
        FMSApplication.instance = this;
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
        FMSLog.i("Device interface idiom: " + NavUtils.getDeviceClass());
        float n = getResources().getDisplayMetrics().density;
        FMSLog.i("Device density: " + n);
        FMSLog.i("Device vendor identifier: " + NavUtils.getSubscriptionId());
        MenuHostHelper.getInstance();
        FirebaseApp.initializeApp(this);
        String token = FMSFirebaseMessagingService.token;
        try {
            // The token is registered only if the token task has already completed successfully.
            FirebaseMessaging messaging;
            synchronized (FirebaseMessaging.class) {
                messaging = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
            }
            FirebaseInstanceIdInternal iid = messaging.iid;
            zzw task;
            if (iid != null) {
                task = ((Registrar$FIIDInternalAdapter) iid).getTokenTask();
            }
            else {
                TaskCompletionSource source = new TaskCompletionSource();
                Hub$$ExternalSyntheticLambda1 fetchToken = new Hub$$ExternalSyntheticLambda1(messaging, 22, source);
                messaging.initExecutor.execute(fetchToken);
                task = source.zza;
            }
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
        applicationDidCrash = ViewKt.getPreferences("FMSApplication").getBoolean("applicationDidCrash", false);
        SharedPreferences.Editor editor = ViewKt.getPreferences("FMSApplication").edit();
        editor.remove("applicationDidCrash");
        editor.apply();
        if (applicationDidCrash == true) {
            FMSLog.i("Restarting after a crash.");
        }

    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        JsonObjectWriter.addEntry("FMSApplicationDidReceiveMemoryWarningNotification", new LinkedHashMap<String, String>());
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        String string = Integer.toString(level);
        LinkedHashMap<String, String> userInfo = null;
        if (string != null) {
            userInfo = new LinkedHashMap<String, String>();
            userInfo.put("level", string);
        }
        JsonObjectWriter.addEntry("FMSApplicationDidReceiveMemoryWarningNotification", userInfo);
    }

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
