/*
 * Sets up the app process and holds the per-account state that the rest of the app reads through
 * getInstance. onCreate first runs onCreateFMSApplication, which handles the crash handler,
 * version info, device logging and Firebase messaging. It then starts Sentry, a Datadog core and
 * RUM monitor, the preferences and per-content-id asset files, and finally accountNameDidChange,
 * which clears every cached account value and reloads it from the tokens held by Auth0. Content
 * ids, profiles, custom documents and category exclusions are cached lazily in fields, read from
 * JSON files in userCacheDirectory, and refreshed over the shared OkHttp client on background
 * threads. Profile switches go through setSelectedProfile, which clears contentIds before
 * rebuilding them.
 */
package com.zalnolin.moblcontent

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.text.TextUtils
import android.util.Log

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.MenuHostHelper
import androidx.datastore.core.SimpleActorClosure
import androidx.multidex.MultiDex
import androidx.room.RoomOpenHelper
import androidx.tracing.Trace
import androidx.work.InputMergerFactoryClosure
import androidx.work.impl.ProcessorLambda1
import androidx.work.impl.utils.`ForceStopRunnable$$ExternalSyntheticApiModelOutline0`

import com.abovevacant.epitaph.core.Cause
import com.amplitude.api.Amplitude
import com.amplitude.api.AmplitudeClientClosure7
import com.amplitude.api.MiddlewareRunner
import com.amplitude.api.Utils
import com.auth0.android.Auth0
import com.datadog.android.Datadog
import com.datadog.android.DatadogInitializeClosure1x1
import com.datadog.android.api.InternalLogger
import com.datadog.android.core.InternalSdkCore
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.core.internal.DatadogCore
import com.datadog.android.core.internal.logger.SdkInternalLogger
import com.datadog.android.core.internal.utils.RuntimeUtilsKt
import com.datadog.android.core.sampling.RateBasedSamplerClosure
import com.datadog.android.internal.sampling.SessionSamplingIdProvider
import com.datadog.android.okhttp.DatadogInterceptor
import com.datadog.android.okhttp.DatadogInterceptorInterceptClosure
import com.datadog.android.rum.DdRumContentProvider
import com.datadog.android.rum.GlobalRumMonitor
import com.datadog.android.rum.RumCreateMonitorClosure
import com.datadog.android.rum.RumEnableClosure
import com.datadog.android.rum.internal.RumFeature
import com.datadog.android.rum.internal.RumFeatureOnInitializeClosure
import com.datadog.android.rum.internal.domain.scope.RumRawEvent
import com.datadog.android.rum.internal.domain.scope.RumVitalAppLaunchEventHelper
import com.datadog.android.rum.internal.instrumentation.MainLooperLongTaskStrategy
import com.datadog.android.rum.internal.metric.SessionEndedMetricDispatcher
import com.datadog.android.rum.internal.monitor.DatadogRumMonitor
import com.datadog.android.rum.internal.startup.RumAppStartupTelemetryReporterImpl
import com.datadog.android.rum.internal.tracking.JetpackViewAttributesProvider
import com.datadog.android.rum.internal.tracking.NoOpInteractionPredicate
import com.datadog.android.telemetry.internal.TelemetryEventHandler
import com.datadog.android.trace.DeterministicTraceSampler
import com.datadog.android.trace.TracingHeaderType
import com.datadog.android.trace.internal.net.SessionRebasedSampler
import com.syvirex.dmp.R
import com.zalnolin.dmx.DMPJWT
import com.zalnolin.fmslib.FMSApplicationLambda1
import com.zalnolin.fmslib.FMSDate
import com.zalnolin.fmslib.FMSFirebaseMessagingService
import com.zalnolin.fmslib.FMSLog
import com.zalnolin.fmslib.FMSUtils
import com.zalnolin.fmslib.analytics.FMSLogAnalyticsConsumer
import com.zalnolin.fmslib.net.feedback.FMSFeedbackAttachment
import com.zalnolin.moblcontent.data.MCCustomDocument
import com.zalnolin.moblcontent.data.MCDocumentId
import com.zalnolin.moblcontent.data.MCHistoryStorage
import com.zalnolin.moblcontent.data.MCProfileIdentifier
import com.zalnolin.moblcontent.updates.MCUpdateHelper
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategories
import com.zalnolin.moblcontent.updates.task.MCUpdateTask
import com.zalnolin.moblcontent.utils.MCStorageHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.Store
import com.google.gson.JsonObject

import de.greenrobot.dao.internal.LongHashMap

import io.sentry.Breadcrumb
import io.sentry.DateUtils
import io.sentry.RequestDetails
import io.sentry.SamplingContext
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.AndroidLogger
import io.sentry.android.core.AnrIntegrationLambda1
import io.sentry.android.core.SentryAndroid
import io.sentry.hints.SessionStartHint

import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.TimeUnit

import kotlin.ExceptionsKt

import kotlinx.coroutines.JobKt_JobInvokeOnCompletionClosure

import net.lingala.zip4j.core.HeaderReader

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

class MCApplication : Application() {
    /**
     * Built on the first call to sharedHttpClient() with tracing on, then reused for every later
     * call.
     */
    @JvmField var sharedHttpClient: OkHttpClient? = null
    /**
     * Of the lifecycle counters, getApplicationImportance reads only paused and resumed, and only
     * how the two compare matters there.
     */
    @JvmField var paused: Int = 0
    @JvmField var stopped: Int = 0
    @JvmField var resumed: Int = 0
    @JvmField var started: Int = 0
    @JvmField var lastApplicationState: Int = 0
    /**
     * The handler that was installed before onCreateFMSApplication replaced it, kept so it stays
     * reachable after the swap.
     */
    @JvmField var defaultUEH: Thread.UncaughtExceptionHandler? = null
    /**
     * True when the previous run left the applicationDidCrash preference set. The preference is
     * removed as soon as it is read, so this reflects only the run just before this one.
     */
    @JvmField var applicationDidCrash: Boolean = false
    lateinit var accountHelper: Auth0
    @JvmField var appName: String? = null
    @JvmField var versionCode: Int = 0
    @JvmField var versionName: String? = null
    /**
     * Its get() result is passed to AppCompatDelegate.setDefaultNightMode at the end of onCreate,
     * so it must be assigned before that call.
     */
    lateinit var nightMode: RoomOpenHelper
    lateinit var storageHelper: MCStorageHelper
    /**
     * Supplies the device id written into the feedback attachment.
     */
    lateinit var deviceInfo: MiddlewareRunner
    /**
     * Null means not loaded yet. getCustomDocuments fills it from the cache file, and
     * accountNameDidChange sets it back to null.
     */
    @JvmField var customDocuments: HashSet<MCCustomDocument>? = null
    /**
     * Null means not loaded yet. getCategoryExclusions creates it on first use, and
     * accountNameDidChange sets it back to null.
     */
    @JvmField var categoryExclusions: HashSet<String>? = null

    /**
     * Profiles read from the access token, cached by getProfiles until accountNameDidChange clears
     * them.
     */
    @JvmField var currentProfiles: LinkedHashSet<JsonObject>? = null
    @JvmField var selectedProfile: JsonObject? = null
    /**
     * Parsed once from a string resource as a JSON array of objects that map a scope suffix to
     * content ids. It stays null if the resource does not parse, and then getContentIds adds
     * nothing beyond the default id.
     */
    @JvmField var validContentIds: JSONArray? = null
    /**
     * Cached result of getContentIds. setSelectedProfile clears it so the next call rebuilds it
     * from the current token.
     */
    @JvmField var contentIds: LinkedHashSet<String>? = null
    @JvmField var runnables: ArrayList<Runnable>? = null
    @JvmField var systemDarkMode: Int = 0

    /**
     * Collects the custId of every profile from getProfiles into a set, so two profiles of the
     * same customer give one entry. Each profile must carry a custId string.
     */
    fun getCustIds(): Array<String> {
        val custIds = mutableSetOf<String>()
        getProfiles().forEach { custIds.add(it["custId"].asString) }
        return custIds.toTypedArray()
    }

    /**
     * Resolves to filesDir/<default content id>/cache_<custId>, using the selected profile's
     * custId or unknown when no profile is selected; e.g. custId 42 gives .../cache_42. A plain
     * file already at that path is deleted so the directory can be created, and a missing
     * directory is created on each read.
     */
    val userCacheDirectory: File
        get() {
            val custId = selectedProfile?.profileIdentifierForProfile()?.custId ?: "unknown"
            val parentDirectory = File(filesDir, getDefaultContentId())
            val cacheDir = File(parentDirectory, "cache_$custId")
            if (cacheDir.exists() && !cacheDir.isDirectory) cacheDir.delete()
            if (!cacheDir.exists()) cacheDir.mkdirs()
            return cacheDir
        }

    /**
     * Passes the trim level as a string under the key level, so receivers of the memory warning
     * event see which level was reached.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        HeaderReader.addEntry("FMSApplicationDidReceiveMemoryWarningNotification", mutableMapOf<String, String>().also { map ->
            Integer.toString(level)?.let { map["level"] = it }
        })
    }

    /**
     * Sends the same memory warning event as onTrimMemory but with an empty map, since no level is
     * given here.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        HeaderReader.addEntry("FMSApplicationDidReceiveMemoryWarningNotification", LinkedHashMap<String, String>())
    }

    /**
     * The order matters: onCreateFMSApplication must come first because it calls super.onCreate
     * and sets the companion instance that getInstance and the helpers used later depend on.
     */
    override fun onCreate() {
        onCreateFMSApplication()
        // Stores 3 as the minimum log level preference before the steps below start logging.
        FMSDate.setPreferenceLong("FMSLog/minLogLevel", 3L)
        // The shared event hub is created only when none exists. The set held in its zip4jRaf
        // field is treated as a HashSet, and a FMSLogAnalyticsConsumer is added to it on each
        // onCreate.
        if (HeaderReader.instance == null) {
            HeaderReader.instance = HeaderReader(7)
        }
        val analytics = HeaderReader.instance
        @Suppress("UNCHECKED_CAST")
        (analytics.zip4jRaf as HashSet<Any>).add(FMSLogAnalyticsConsumer())
        // Handler() binds to the looper of the current thread, and onCreate runs on the main
        // thread, so MCUpdateTask posts to the main looper.
        MCUpdateTask.handler = Handler()
        val dsn = this@MCApplication.getString(R.string.dmp_sentry_dsn)
        // Sentry starts only when the DSN string resource is non-empty, so a build without one
        // skips Sentry entirely.
        if (!dsn.isNullOrEmpty()) {
            SentryAndroid.init(this, AndroidLogger(0), AnrIntegrationLambda1(4, this, dsn))
        }

        // Datadog core setup
        val clientToken = resources.getString(R.string.mc_datadog_client_token)
        val applicationId = resources.getString(R.string.mc_datadog_app_id)
        // Unlike Sentry, Datadog is mandatory here: an empty client token or application id stops
        // startup with a RuntimeException.
        if (TextUtils.isEmpty(clientToken) || TextUtils.isEmpty(applicationId)) {
            throw RuntimeException("Missing Datadog parameters")
        }
        val coreConfig = Configuration.DEFAULT_CORE_CONFIG
        val ddConfig = Configuration(coreConfig, clientToken, "live", "dmpremierLive", null, true, emptyMap(), null)
        val registry = Datadog.registry
        // The registry is locked so that only one default core is registered. If a core already
        // exists under _dd.sdk_core.default, a message is logged and nothing is created.
        synchronized(registry) {
            if ((registry.values as LinkedHashMap<*, *>)["_dd.sdk_core.default"] as InternalSdkCore? != null) {
                DateUtils.`log$default`(RuntimeUtilsKt.unboundInternalLogger, 4, InternalLogger.Target.USER,
                        DatadogInitializeClosure1x1.INSTANCE, null, false, 56)
            } else {
                // The instance id is a hash of the site name. When the hash comes back null, a
                // message is logged and no core is created.
                val sdkInstanceId = Datadog.hashGenerator.generate("null/" + coreConfig.site.siteName)
                if (sdkInstanceId == null) {
                    DateUtils.`log$default`(RuntimeUtilsKt.unboundInternalLogger, 5, InternalLogger.Target.USER,
                            DatadogInitializeClosure1x1.`INSTANCE$1`, null, false, 56)
                } else {
                    val datadogCore = DatadogCore(this, sdkInstanceId, "_dd.sdk_core.default")
                    datadogCore.`initialize$dd_sdk_android_core_release`(ddConfig)
                    // Tracking consent is set on the new core after initialize and before the core
                    // is placed in the registry.
                    datadogCore.`getCoreFeature$dd_sdk_android_core_release`().trackingConsentProvider.setConsent()
                    @Suppress("UNCHECKED_CAST")
                    val registeredCores = registry.values as LinkedHashMap<Any?, Any?>
                    // Checks the key again inside the same lock. If an entry is already there, the
                    // new core is only logged and not stored.
                    if (registeredCores.containsKey("_dd.sdk_core.default")) {
                        DateUtils.`log$default`(registry.names as SdkInternalLogger, 4, InternalLogger.Target.USER,
                                DatadogInterceptorInterceptClosure("_dd.sdk_core.default", 7), null, false, 56)
                    } else {
                        registeredCores["_dd.sdk_core.default"] = datadogCore
                    }
                }
            }
        }

        // RUM setup
        val baseRumConfig = RumFeature.Configuration.`copy$default`(RumFeature.DEFAULT_RUM_CONFIG, 0.0f, null, null, null, -3)
        val viewAttributesProviders = arrayOf<JetpackViewAttributesProvider>()
        var rumConfig = RumFeature.Configuration.`copy$default`(
                RumFeature.Configuration.`copy$default`(
                        RumFeature.Configuration.`copy$default`(baseRumConfig, 0.0f, viewAttributesProviders.toList(),
                                NoOpInteractionPredicate(), null, -97),
                        0.0f, null, null, MainLooperLongTaskStrategy(), -257),
                0.0f, null, null, null, -131073)
        // When additionalConfig holds a Number under this key, its float value is copied into the
        // config. A missing key or any other value type leaves the config unchanged.
        val telemetrySampleRate = (rumConfig.additionalConfig["_dd.telemetry.configuration_sample_rate"] as? Number)?.toFloat()
        if (telemetrySampleRate != null) {
            rumConfig = RumFeature.Configuration.`copy$default`(rumConfig, telemetrySampleRate, null, null, null, -9)
        }
        // Enabling RUM takes exactly one of four paths. Three of them only log: no internal core,
        // a blank application id, or a rum feature already registered. The fourth builds the
        // feature and its monitor.
        val sdkCore = Datadog.getInstance(null)
        if (sdkCore !is InternalSdkCore) {
            DateUtils.`log$default`(InternalLogger.Companion.UNBOUND, 5, InternalLogger.Target.USER,
                    RumEnableClosure.INSTANCE, null, false, 56)
        } else if (applicationId.isBlank()) {
            DateUtils.`log$default`(sdkCore.internalLogger, 5, InternalLogger.Target.USER,
                    RumEnableClosure.`INSTANCE$2`, null, false, 56)
        } else if (sdkCore.getFeature("rum") != null) {
            DateUtils.`log$default`(sdkCore.internalLogger, 4, InternalLogger.Target.USER,
                    RumEnableClosure.`INSTANCE$3`, null, false, 56)
        } else {
            val feature = RumFeature(sdkCore, applicationId, rumConfig)
            // After registration, a SessionStartHint is handed to the feature's data store through
            // a MiddlewareRunner wrapper. This runs only when the feature can be found again by
            // its name.
            sdkCore.registerFeature(feature)
            val registeredFeature = sdkCore.getFeature(feature.name)
            if (registeredFeature != null) {
                val dataStore = registeredFeature.dataStore
                val sessionStartHint = SessionStartHint(0)
                dataStore.value(MiddlewareRunner(SimpleActorClosure(sessionStartHint, dataStore, sdkCore)), Cause(17))
            }
            // The collaborators built below come from the registered feature's settings and are
            // all passed to the monitor. The executor is a single thread named rum-pipeline, so
            // the work queued on it runs in order.
            val sessionEndedMetricDispatcher = SessionEndedMetricDispatcher(sdkCore.internalLogger, feature.configuration.sampleRate)
            val appLaunchEventHelper = RumVitalAppLaunchEventHelper(feature.batteryInfoProvider,
                    feature.displayInfoProvider, feature.sampleRate, sdkCore.internalLogger)
            val startupTelemetryReporter = RumAppStartupTelemetryReporterImpl(sdkCore.internalLogger,
                    sdkCore.appStartTimeNs, DdRumContentProvider.createTimeNs, ExceptionsKt.getProcessImportance())
            val sessionIdProvider = JobKt_JobInvokeOnCompletionClosure(1, SessionSamplingIdProvider,
                    SessionSamplingIdProvider::class.java, "provideId", "provideId-I7RO_PI(Ljava/lang/String;)J", 0, 1)
            val sessionSampler = RateBasedSamplerClosure(1, feature.sampleRate)
            val requestDetails = RequestDetails(sessionIdProvider, sessionSampler)
            val dataWriter = feature.dataWriter
            val mainHandler = Handler(Looper.getMainLooper())
            val telemetrySampler = SamplingContext(feature.telemetrySampleRate)
            val telemetryConfigurationSampler = SamplingContext(feature.telemetryConfigurationSampleRate)
            val telemetryEventHandler = TelemetryEventHandler(sdkCore, telemetrySampler, telemetryConfigurationSampler,
                    sessionEndedMetricDispatcher)
            val firstPartyHostResolver = sdkCore.firstPartyHostResolver
            val executorService = sdkCore.createSingleThreadExecutorService("rum-pipeline")
            val createMonitorClosure = RumCreateMonitorClosure(appLaunchEventHelper, sdkCore, startupTelemetryReporter, 0)
            val monitor = DatadogRumMonitor(feature.applicationId, sdkCore, requestDetails,
                    feature.backgroundEventTracking, feature.trackFrustrations, dataWriter, mainHandler,
                    telemetryEventHandler, sessionEndedMetricDispatcher, firstPartyHostResolver,
                    feature.cpuVitalMonitor, feature.memoryVitalMonitor, feature.frameRateVitalMonitor,
                    feature.sessionListener, executorService, feature.initialResourceIdentifier,
                    feature.lastInteractionIdentifier, feature.slowFramesListener,
                    feature.accessibilitySnapshotManager, feature.batteryInfoProvider, feature.displayInfoProvider,
                    createMonitorClosure, feature.insightsCollector)
            // ApplicationExitInfo exists only from API 30, so older devices skip reporting an ANR
            // from the previous process.
            if (Build.VERSION.SDK_INT >= 30) {
                // Report an ANR that ended the previous process, if any
                val appContext = feature.appContext
                val activityManager = appContext.getSystemService("activity") as? ActivityManager
                val featureSdkCore = feature.sdkCore
                val anrExitInfo: ApplicationExitInfo? = if (activityManager != null) {
                    try {
                        // Picks the first exit entry whose reason is REASON_ANR. A
                        // RuntimeException while querying is logged at the maintainer target and
                        // treated as no ANR.
                        val exitInfos = `ForceStopRunnable$$ExternalSyntheticApiModelOutline0`.m(activityManager)
                        exitInfos?.firstOrNull {
                            (it as ApplicationExitInfo).reason == ApplicationExitInfo.REASON_ANR
                        } as ApplicationExitInfo?
                    } catch (e: RuntimeException) {
                        DateUtils.`log$default`(featureSdkCore.internalLogger, 5, InternalLogger.Target.MAINTAINER,
                                RumFeatureOnInitializeClosure.`INSTANCE$10`, e, false, 48)
                        null
                    }
                } else {
                    null
                }
                // The ANR report is sent on the rum-pipeline executor through Trace.executeSafe,
                // not on the calling thread.
                if (anrExitInfo != null) {
                    Trace.executeSafe(executorService, "Send fatal ANR", featureSdkCore.internalLogger,
                            ProcessorLambda1(15, feature, anrExitInfo))
                }
            }
            val registeredMonitors = GlobalRumMonitor.registeredMonitors
            // A monitor already registered for this core is kept and the new one is dropped after
            // a log. Otherwise the new monitor becomes the one GlobalRumMonitor holds for this
            // core.
            synchronized(registeredMonitors) {
                if (registeredMonitors.containsKey(sdkCore)) {
                    DateUtils.`log$default`(sdkCore.internalLogger, 4, InternalLogger.Target.USER,
                            RumEnableClosure.`INSTANCE$1`, null, false, 56)
                } else {
                    registeredMonitors[sdkCore] = monitor
                }
            }
            // The init event tells the monitor whether the process is in the foreground, judged by
            // process importance equal to IMPORTANCE_FOREGROUND (100).
            val isAppInForeground = ExceptionsKt.getProcessImportance() ==
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            monitor.`handleEvent$dd_sdk_android_rum_release`(RumRawEvent.SdkInit(isAppInForeground))
        }

        val preferencesStore = Store.getInstance()
        accountHelper = Auth0.getInstance()
        // Add a dynamic preference for the last time we made an update check API call
        LongHashMap.Entry(preferencesStore.store, "LastUpdateCheckCall")
        preferencesStore.provideLastUpdateDatePreferences()

        // The night mode preference lives in the same store, and its value is applied only at the
        // very end of onCreate.
        nightMode = RoomOpenHelper(-1, 4, Store.getInstance().store, "nightMode")
        storageHelper = MCStorageHelper.getInstance()
        deviceInfo = MiddlewareRunner.`getInstance$1`()
        // Set again here after onCreateFMSApplication set it. Both use packageName, so the value
        // does not change.
        APP_LOG_TAG = this.packageName
        // In each content id's database folder, deletes plain files whose whole name is 8 digits,
        // T, 6 digits and Z, with an optional -lite suffix. For example, 11111111T222222Z-lite is
        // removed, while 11111111T222222Z.db and any subfolder are kept. Calling getContentIds
        // here already caches the set built from the current token.
        for (contentId in getContentIds()) {
            val databaseFolder = storageHelper.getDatabaseFolderForContentId(contentId)
            if (databaseFolder.isDirectory) {
                databaseFolder.listFiles().forEach { file ->
                    if (file.isFile && file.name.matches(Regex("^\\d{8}T\\d{6}Z(-lite)?$"))) {
                        file.delete()
                    }
                }
            }
        }
        // Extract files from assets for each content id
        getContentIds().forEach { contentId ->
            FMSLog.v("Extracting assets for $contentId")
            try {
                val destinationFolder = MCStorageHelper.getInstance().getDatabaseFolderForContentId(contentId)
                val destination = File(destinationFolder, "dmpsupport.js")
                val outputStream = FileOutputStream(destination)
                val sourceURL = Uri.parse("file:///android_asset/files/dmpsupport.js")
                val assetStream = FMSDate.inputStreamForURL(sourceURL)
                FMSDate.copyStream(assetStream, outputStream)
                assetStream.close()
            } catch (e: Exception) {
            }
        }
        FMSLog.v("calling accountNameDidChange")
        // Runs the account refresh once at startup, so profiles, content ids, analytics identity
        // and cached documents match the tokens present now.
        accountNameDidChange()
        AppCompatDelegate.setDefaultNightMode(nightMode.get())
    }

    /**
     * Calls super.onCreate and sets instance, so it must run before any code that calls
     * getInstance. onCreate calls it first.
     */
    fun onCreateFMSApplication() {
        super.onCreate()
        val exceptionHandler = FMSApplicationLambda1(this, 0)
        // The previous handler is read before the new one is installed. Swapping these two lines
        // would store the new handler instead.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler)
        instance = this
        // Extends the current VM policy, keeping its existing checks, with detection of closable
        // objects that are never closed.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder(StrictMode.getVmPolicy()).detectLeakedClosableObjects().build())
        val packageManager = packageManager
        val packageName = packageName
        // If package info cannot be read, the version falls back to name 0 and code 0, so
        // fullVersionInfo then starts with 0-0.
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            versionName = packageInfo.versionName
            versionCode = packageInfo.versionCode
        } catch (e: Throwable) {
            e.printStackTrace()
            versionName = "0"
            versionCode = 0
        }
        val appInfo = applicationInfo
        val labelRes = appInfo.labelRes
        // A labelRes of 0 means the label is not a resource, so the plain nonLocalizedLabel is
        // used instead.
        appName = if (labelRes == 0) appInfo.nonLocalizedLabel.toString() else getString(labelRes)
        APP_LOG_TAG = this.packageName
        FMSLog.i("Application [${this.packageName}] starting")
        FMSLog.i("Application commit id: b1b626d2")
        FMSLog.i("Application build date: 2026-10-16 12:29:39 -0400")
        FMSLog.i("Application build configuration: release")
        FMSLog.i("Application version: $fullVersionInfo")
        FMSLog.i("System name: Android")
        FMSLog.i("System version: ${Build.VERSION.RELEASE}")
        FMSLog.i("Device model: ${Build.MODEL}")
        val idiom = StringBuilder("Device interface idiom: ")
        // Classify the device by screen size once
        if (FMSDate.deviceClass == 3) {
            val context: Context = getInstance()
            // The low four bits hold the screen size class. Only large (3) and xlarge (4) go on to
            // the pixel check; every other size gives class 0.
            val screenSize = context.resources.configuration.screenLayout and 0xf
            if (screenSize != 3 && screenSize != 4) {
                FMSDate.deviceClass = 0
            } else {
                val displayMetrics = context.resources.displayMetrics
                // Compares the shorter screen side in pixels with 610 dp converted by dpToPx. If
                // that conversion returns 1220, a 1200x1920 screen gives class 1 and a 1600x2560
                // screen gives class 2.
                if (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) <= FMSDate.dpToPx(context, 610.0f)) {
                    FMSDate.deviceClass = 1
                } else {
                    FMSDate.deviceClass = 2
                }
            }
        }
        FMSLog.i(idiom.append(FMSDate.deviceClass).toString())
        FMSLog.i("Device density: ${resources.displayMetrics.density}")
        FMSLog.i("Device vendor identifier: ${FMSDate.getSubscriptionId()}")
        MenuHostHelper.getInstance()
        // The default Firebase app must exist before FirebaseMessaging.getInstance asks for it
        // below.
        FirebaseApp.initializeApp(this)
        try {
            val messaging = synchronized(FirebaseMessaging::class.java) {
                FirebaseMessaging.getInstance(FirebaseApp.getInstance())
            }
            // The token task is not awaited. Only a task that has already succeeded at this moment
            // registers its token; otherwise an error is logged.
            val tokenTask = messaging.token
            if (!tokenTask.isSuccessful) {
                FMSLog.e("FMSFirebaseMessagingService: Failed to get a token")
            } else {
                FMSFirebaseMessagingService.registerWithToken(tokenTask.result as String)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reads the crash flag and then removes it, so the next start sees false unless the flag
        // is written again during this run.
        applicationDidCrash = FMSDate.getPreferences("FMSApplication").getBoolean("applicationDidCrash", false)
        val editor = FMSDate.getPreferences("FMSApplication").edit()
        editor.remove("applicationDidCrash")
        editor.apply()
        if (applicationDidCrash) {
            FMSLog.i("Restarting after a crash.")
        }
    }

    /**
     * Writes two text files into the cache folder and returns both as log attachments. One holds
     * the device id, model, system and full version; the other lists the files, cache and code
     * cache directories.
     */
    fun getFeedbackAttachments(): ArrayList<FMSFeedbackAttachment> {
        val attachments = arrayListOf<FMSFeedbackAttachment>()
        val userInfoFile = File(FMSDate.fileForCaches(), "userInfo.txt")
        FMSDate.saveStringToFile(
                userInfoFile,
                "Device id: ${deviceInfo.deviceID}${System.getProperty("line.separator")}Model: ${Build.MODEL}${System.getProperty("line.separator")}Operating system: Android${System.getProperty("line.separator")}App version: ${MCApplication.getInstance().fullVersionInfo}${System.getProperty("line.separator")}"
        )
        attachments.add(FMSFeedbackAttachment("log", userInfoFile))
        val userFilesFile = File(FMSDate.fileForCaches(), "files.txt")
        // If any listing throws, the stack trace is printed and an empty string is saved, so
        // files.txt is still attached.
        val ls = try {
            val filesDir = MCApplication.getInstance().filesDir
            "${filesDir.absolutePath}/\n${MiddlewareRunner.ls(filesDir)}\n\n" +
                    "${MCApplication.getInstance().cacheDir.absolutePath}/\n${MiddlewareRunner.ls(MCApplication.getInstance().cacheDir)}\n\n" +
                    "${MCApplication.getInstance().codeCacheDir.absolutePath}/\n${MiddlewareRunner.ls(MCApplication.getInstance().codeCacheDir)}\n\n" +
                    "end\n\n"
        } catch (e: Throwable) {
            e.printStackTrace()
            ""
        }
        FMSDate.saveStringToFile(userFilesFile, ls)
        attachments.add(FMSFeedbackAttachment("log", userFilesFile))
        return attachments
    }

    /**
     * Runs before onCreate. On VMs with built-in multidex support it returns at once; otherwise
     * the secondary dex files are installed using the app's source and data directories.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        Log.i("MultiDex", "Installing application")
        if (MultiDex.IS_VM_MULTIDEX_CAPABLE) {
            Log.i("MultiDex", "VM has multidex support, MultiDex support library is disabled.")
            return
        }
        try {
            var appInfo: ApplicationInfo?
            try {
                appInfo = getApplicationInfo()
            } catch (e: RuntimeException) {
                Log.w("MultiDex",
                        "Failure while trying to obtain ApplicationInfo from Context. Must be running in test mode. Skip patching.",
                        e)
                appInfo = null
            }
            if (appInfo == null) {
                Log.i("MultiDex",
                        "No ApplicationInfo available, i.e. running on a test Context: MultiDex support library is disabled.")
                return
            }
            MultiDex.doInstallation(this, File(appInfo.sourceDir), File(appInfo.dataDir))
        } catch (e: Exception) {
            Log.e("MultiDex", "MultiDex installation failure", e)
            throw RuntimeException("MultiDex installation failed (${e.message}).")
        }
        Log.i("MultiDex", "install done")
    }

    /**
     * The first entry of getContentIds and the parent folder name used by userCacheDirectory.
     */
    fun getDefaultContentId(): String {
        return resources.getString(R.string.content_id)
    }

    /**
     * Returns the cached set when present. Otherwise it starts from the default id and adds ids
     * granted by token scopes. A scope starting with search: or read: yields the text after its
     * first colon, which is looked up as a key in every object of validContentIds. For example,
     * scope read:foo, validContentIds [{"foo":["a","b"]}] and default d give d, a, b in that
     * order. The LinkedHashSet keeps this order and drops duplicates.
     */
    fun getContentIds(): LinkedHashSet<String> {
        contentIds?.let { return it }
        val newContentIds = LinkedHashSet<String>()
        newContentIds.add(getDefaultContentId())
        if (validContentIds == null) {
            try {
                validContentIds = JSONArray(resources.getString(R.string.mc_valid_additional_content_ids))
            } catch (e: Exception) {
            }
        }
        // Without an access token, only the default id is returned, and that result is cached as
        // well.
        val token = (Auth0.getInstance().domainUrl as MenuHostHelper).get_2()
        if (token != null) {
            DMPJWT(token).scopes.forEach { scope ->
                if (scope.startsWith("search:") || scope.startsWith("read:")) {
                    val suffix = scope.split(":")[1]
                    for (i in 0 until (validContentIds?.length()
                            ?: 0)) {
                        // Entries that are not objects, that lack the suffix key, or whose value
                        // is not an array are skipped with continue.
                        val categoryObject = validContentIds?.optJSONObject(i) ?: continue
                        val categoryContentIds = categoryObject.optJSONArray(suffix)
                                ?: continue
                        for (j in 0 until categoryContentIds.length()) {
                            val contentId = categoryContentIds.optString(j)
                                    ?: continue
                            newContentIds.add(contentId)
                        }
                    }
                }
            }
        }
        // The result is cached even when validContentIds failed to parse. Only setSelectedProfile
        // clears this cache.
        return newContentIds.also { contentIds = it }
    }

    /**
     * On first use, loads the set from articleExclusions.json, expecting an object with an
     * exclusions array of strings. A missing file leaves the set empty, and a parse error keeps
     * the entries added before it. Every call, not only the first, starts a background fetch when
     * the URL resource is non-empty, and returns the current set without waiting.
     */
    @Synchronized
    fun getCategoryExclusions(): HashSet<String>? {
        // The path depends on the selected profile, so after accountNameDidChange clears the
        // cache, the new customer's file is the one read.
        val cacheFile = File(userCacheDirectory, "articleExclusions.json")
        if (categoryExclusions == null) {
            categoryExclusions = hashSetOf<String>()
            if (cacheFile.exists()) {
                val fileContents = FMSDate.stringFromFile(cacheFile)
                try {
                    val jsonObject = JSONObject(fileContents)
                    val jsonArray = jsonObject.getJSONArray("exclusions")
                    for (i in 0 until jsonArray.length()) {
                        val idStr = jsonArray.getString(i)
                        idStr.let { categoryExclusions?.add(it) }
                    }

                } catch (e: Exception) {
                    FMSLog.log("getCategoryExclusions: Failed to read from cacheFile", 1, e)
                }
            }
        }

        resources.getString(R.string.syvirex_category_exclusions_url)?.let {
            if (!TextUtils.isEmpty(it)) fetchCategoryExclusions(it)
        }
        return categoryExclusions
    }

    /**
     * Unlike exclusions, the set stays null when the cache file is missing. That null becomes
     * shouldWait for fetchCustomDocumentsList, so a first load without a cache blocks until the
     * fetch thread ends. Later calls fetch in the background and return the cached set.
     */
    @Synchronized
    fun getCustomDocuments(): HashSet<MCCustomDocument>? {
        val cacheFile = File(userCacheDirectory, "customDocuments.json")
        if (customDocuments == null) {
            if (cacheFile.exists()) {
                customDocuments = hashSetOf<MCCustomDocument>()
                val fileContents = FMSDate.stringFromFile(cacheFile)
                try {
                    val contentId = getDefaultContentId()
                    val docs = JSONObject(fileContents)
                    val jsonArray = docs.getJSONArray("customDocuments")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        // The id is taken from moblId, or from the second id key when moblId is
                        // empty. getString throws when a key is absent, which ends parsing and
                        // keeps the documents added so far.
                        val id = jsonObject.getString("moblId").let { if (!TextUtils.isEmpty(it)) it else jsonObject.getString("syvirexId") }
                        val title = jsonObject.getString("title")
                        val url = jsonObject.getString("url")
                        val lastUpdate = jsonObject.getString("lastUpdate")
                        // Each document gets its array index as id and type 128, under the default
                        // content id.
                        val docId = MCDocumentId(contentId, id).also {
                            it.setId(i)
                            it.setType(128)
                        }
                        customDocuments?.add(MCCustomDocument(docId, title, url, lastUpdate))
                    }
                } catch (e: Exception) {
                }
            }
        }
        fetchCustomDocumentsList(resources.getString(R.string.syvirex_custom_documents_url), customDocuments == null)
        return customDocuments
    }

    /**
     * For example, versionName 3.2 and versionCode 45 give 3.2-45 followed by the build commit id
     * and [R]. partialVersionInfo leaves the commit id out.
     */
    val fullVersionInfo: String
        get() = "$versionName-$versionCode / b1b626d2 [R]"

    val partialVersionInfo: String
        get() = "$versionName-$versionCode [R]"

    /**
     * Every client gets 30 second connect, read and write timeouts. The two app interceptors are
     * added last in this order, after the tracing interceptor when there is one.
     */
    fun httpClientBuilder(withTracing: Boolean): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder().apply {
            connectTimeout(30, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
            writeTimeout(30, TimeUnit.SECONDS)
        }
        if (withTracing) {
            // No first-party hosts are configured for tracing
            val tracedHosts = ArrayList<String>()
            // Each traced host would get both Datadog and W3C trace context headers; with the
            // empty list, the map is empty.
            val tracedHostHeaders = tracedHosts.associateWith {
                setOf(TracingHeaderType.DATADOG, TracingHeaderType.TRACECONTEXT)
            }
            val traceSampler = SessionRebasedSampler(DeterministicTraceSampler(100.0f))
            builder.addInterceptor(DatadogInterceptor(tracedHostHeaders, InputMergerFactoryClosure(16),
                    SessionStartHint(0), traceSampler))
        }
        builder.addInterceptor(MCApplicationLambda1())
        builder.addInterceptor(MCApplicationLambda2(this))
        return builder
    }

    /**
     * Created lazily on the first call with tracing enabled and reused afterwards, so all callers
     * share one client and its interceptor chain.
     */
    public fun sharedHttpClient(): OkHttpClient {
        sharedHttpClient?.let { return it }
        return httpClientBuilder(true).build().also {
            sharedHttpClient = it
        }
    }

    /**
     * Builds a new client on each call, without tracing. In OkHttp a zero duration means no
     * timeout, so call, connect and read may wait without limit, while the write timeout stays at
     * 30 seconds.
     */
    fun newDynaAIHttpClient(): OkHttpClient {
        return httpClientBuilder(false)
                .callTimeout(Duration.ZERO)
                .connectTimeout(Duration.ZERO)
                .readTimeout(Duration.ZERO)
                .build()
    }

    /**
     * Each guard logs and returns: offline, no access token, or an empty URL. The token is checked
     * for presence but not put on the request here. The GET runs on a new thread with
     * MCApplicationLambda3 given 0, and this method returns without waiting.
     */
    public fun fetchCategoryExclusions(url: String) {
        synchronized(this) {
            FMSLog.i("fetchCategoryExclusions($url)")
            if (!FMSUtils.isOnline()) {
                FMSLog.i("fetchCategoryExclusions: offline")
                return
            }
            val accessToken = (accountHelper.domainUrl as MenuHostHelper).get_2()
            if (accessToken == null) {
                FMSLog.e("fetchCategoryExclusions: no access token")
                return
            }
            if (url.isEmpty()) {
                FMSLog.e("fetchCategoryExclusions: empty URL!")
                return
            }
            val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()

            val client = sharedHttpClient()
            Thread(MCApplicationLambda3(this, client, request, 0)).start()
        }
    }

    /**
     * Same guards as fetchCategoryExclusions but silent, and the thread's MCApplicationLambda3 is
     * given 1. When shouldWait is true, the caller blocks in join while still holding this
     * object's lock, and an interrupt during the wait is ignored.
     */
    fun fetchCustomDocumentsList(url: String, shouldWait: Boolean) {
        synchronized(this) {
            if (!FMSUtils.isOnline()) {
                return
            }
            val accessToken = (accountHelper.domainUrl as MenuHostHelper).get_2()
            if (accessToken == null) {
                return
            }
            if (url.isEmpty()) {
                return
            }

            val request = Request.Builder().url(url).get().build()
            val client = sharedHttpClient()
            val thread = Thread(MCApplicationLambda3(this, client, request, 1))
            thread.start()
            if (shouldWait) {
                try {
                    thread.join()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Clears every account-dependent cache, then rebuilds from the current tokens. That covers the
     * selected profile, content ids, Amplitude identity and user properties, and a Sentry
     * breadcrumb. It then runs an update check and reloads custom documents, category exclusions
     * and history. Called at startup and by setSelectedProfile when the profile changes.
     */
    fun accountNameDidChange() {
        val requestManager = MCUpdateHelper.getInstance()
        // Clear any cached values
        customDocuments = null
        categoryExclusions = null
        currentProfiles = null
        selectedProfile = null
        // getContentIds returns its cached set here if one exists, since this method does not
        // clear contentIds. The zipped cache assets are therefore removed for the ids known before
        // this refresh.
        getContentIds().forEach { contentId ->
            MCUpdateHelper.removeZippedAssetForContentId(MCAssetCategories.AssetCategoryCache.name, contentId)
        }
        val dmpjwt = DMPJWT((Auth0.getInstance().domainUrl as MenuHostHelper).get_2())
        // selectedProfile is assigned before setSelectedProfile is called, so that call compares
        // the profile with itself. When the identifiers compare equal, it only rebuilds content
        // ids instead of calling back into this method.
        selectedProfile = dmpjwt.selectedProfile
        selectedProfile
                ?.let { setSelectedProfile(it) }
        val auth0 = Auth0.getInstance()
        val puaToken = (auth0.auth0UserAgent as MenuHostHelper).get_2()
        var envPUAId: String? = null
        // A missing or empty second token leaves envPUAId null, and Amplitude is then initialized
        // and given a null user id.
        if (!TextUtils.isEmpty(puaToken)) {
            val puaAccount = DMPJWT(puaToken)
            envPUAId = puaAccount.userId
            FMSLog.i("syvirex_pua_id is $envPUAId")
        }
        try {
            // Amplitude
            Amplitude.getInstance().apply {
                val apiKey = getString(R.string.dmp_amplitude_api_key)
                synchronized(this) {
                    initializeInternal(this@MCApplication, apiKey, envPUAId)
                }
                // setUserId is applied on Amplitude's log thread: it is posted there once the
                // thread is initialized, or run directly when already on that thread.
                if (contextAndApiKeySet("setUserId()")) {
                    val setUserIdTask = AmplitudeClientClosure7(0, this, this, envPUAId)
                    val workerThread = logThread
                    if (Thread.currentThread() != workerThread) {
                        workerThread.waitForInitialization()
                        workerThread.handler.post(setUserIdTask)
                    } else {
                        setUserIdTask.run()
                    }
                }
                // An empty server URL resource keeps the client's current URL.
                val serverUrl = getString(R.string.dmp_amplitude_server_url)
                if (!Utils.isEmptyString(serverUrl)) {
                    url = serverUrl
                }

                // Profile fields are added only when a profile is selected, and cust_id and
                // customer_ID carry the same value.
                val properties = JSONObject()
                selectedProfile?.let {
                    val identifier = it.profileIdentifierForProfile()
                    properties.put("cust_id", identifier.custId)
                    properties.put("customer_ID", identifier.custId)
                    properties.put("group_id", identifier.groupId)
                    properties.put("profile_id", identifier.profileId)
                    properties.put("interface_id", getString(R.string.dmp_amplitude_interface_id))
                }

                // A missing or empty auth method becomes unauthorized.
                var authMethod: String? = ((auth0.executor as MenuHostHelper).get_2() ?: "unauthorized")
                        .ifEmpty { "unauthorized" }

                // For pua, the method is replaced by the token's primary method, plus the
                // secondary method when one is present. For guest, putting null in org.json
                // removes the key. A guest with a profile therefore sends group_id, profile_id and
                // interface_id but no customer id.
                if (authMethod == "pua") {
                    authMethod = dmpjwt.authMethodPrimary
                    val authMethodSecondary = dmpjwt.authMethodSecondary
                    if (authMethodSecondary != null) {
                        properties.put("auth_method_secondary", authMethodSecondary)
                    }
                } else if (authMethod == "guest") {
                    properties.put("cust_id", null)
                    properties.put("customer_ID", null)
                }

                properties.put("auth_method_primary", authMethod)

                // Clearing first ensures properties from an earlier account are not kept alongside
                // the new ones.
                clearUserProperties()
                setUserProperties(properties)
                val crumb = Breadcrumb().apply {
                    level = SentryLevel.INFO
                    category = "auth"
                    message = "Auth with method: $authMethod."
                }
                Sentry.getCurrentScopes().addBreadcrumb(crumb)
            }
        } catch (e: Exception) {
        }
        FMSLog.v("accountNameDidChange: checking for updates")
        // The reloads run after analytics is set up. getCustomDocuments can block here on its
        // first fetch when the new profile has no cache file.
        requestManager.checkForUpdatesAutomatically()
        getCustomDocuments()
        getCategoryExclusions()
        MCHistoryStorage.getInstance().pushAndPull()
    }

    /**
     * Reads the profiles from the access token on first use. After accountNameDidChange sets the
     * cache to null, the next call reads the token again.
     */
    fun getProfiles(): Set<JsonObject> {
        if (currentProfiles == null) {
            currentProfiles = DMPJWT((Auth0.getInstance().domainUrl as MenuHostHelper).get_2()).profiles
        }
        return currentProfiles!!
    }

    /**
     * Compares the two counters: equal counts give IMPORTANCE_CACHED (400), more resumes than
     * pauses give IMPORTANCE_FOREGROUND (100), and any other case gives -1. For example, resumed 3
     * and paused 2 return 100.
     */
    fun getApplicationImportance(): Int {
        val applicationState = if (paused == resumed) {
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        } else if (resumed > paused) {
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        } else {
            -1
        }
        FMSLog.d("getApplicationImportance app:$applicationState")
        return applicationState
    }

    /**
     * A different identifier triggers the full account refresh, while the same identifier only
     * rebuilds content ids. In both cases contentIds is cleared first, so the scopes of the
     * current token are applied again.
     */
    fun setSelectedProfile(selectedProfile: JsonObject) {
        val newIdentifier = selectedProfile.profileIdentifierForProfile()
        val previousIdentifier = this.selectedProfile?.profileIdentifierForProfile()
        if (newIdentifier != previousIdentifier) {
            this.selectedProfile = selectedProfile
            contentIds = null
            accountNameDidChange()
        } else {
            contentIds = null
            getContentIds()
        }
    }

    /**
     * Looks in the CSS category folder for a name X that has a companion X.sentinel and returns
     * the first such X in listing order. For example, abc, abc.sentinel and def.sentinel give abc,
     * because def has no file of its own. A missing folder or no match returns the empty string.
     */
    fun getCSSIdForContentId(contentId: String): String {
        val folder = storageHelper.getCategoryFolderForContentId(contentId, MCAssetCategories.AssetCategoryCSS)
        val contents = folder.list()
        contents?.let { names ->
            val sentinelNames = names.filter { it.endsWith(".sentinel") }
                    .map { it.substring(0, it.length - ".sentinel".length) }
            for (sentinelName in sentinelNames) {
                names.find { it == sentinelName }?.let {
                    return it
                }
            }
        }
        return ""
    }

    companion object {

        /**
         * Set in onCreateFMSApplication and null before that.
         */
        @JvmField
        var instance: MCApplication? = null

        /**
         * Set to the package name during startup.
         */
        @JvmField
        var APP_LOG_TAG: String = ""

        /**
         * Throws instead of returning null, so any call made before onCreateFMSApplication fails
         * at once.
         */
        @JvmStatic
        fun getInstance(): MCApplication {
            return instance
                    ?: throw RuntimeException("FMSApplication.getInstance returned null. Did you forget to derive your Application class from FMSApplication?")
        }

        /**
         * Copies custId, groupId and profileId from the profile JSON into a new
         * MCProfileIdentifier. Each key must be present with a string value, since asString is
         * called directly on each lookup.
         */
        @JvmStatic
        fun JsonObject.profileIdentifierForProfile(): MCProfileIdentifier {
            val custIdElement = this["custId"]
            val groupIdElement = this["groupId"]
            val profileIdElement = this["profileId"]
            val custId = custIdElement.asString
            val groupId = groupIdElement.asString
            val profileId = profileIdElement.asString
            return MCProfileIdentifier().also {
                it.custId = custId
                it.groupId = groupId
                it.profileId = profileId
            }
        }
    }

}
