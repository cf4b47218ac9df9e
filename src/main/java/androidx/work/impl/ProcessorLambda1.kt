/*
 * Runs one of many unrelated small tasks as a single Runnable, picking the task by the integer
 * kind given at construction and casting the two stored references to whatever that task needs.
 * The tasks cover WorkManager future and constraint plumbing, Datadog SDK setup and crash or view
 * reporting, Auth0 result delivery, UI updates, and blocking HTTP calls whose results go to
 * listeners. Some tasks hand off to another instance of this class: kind 7 posts kind 8 or 9 to
 * the main thread, and kind 23 posts kind 24 to the UI thread. Tasks that block, sleep or do
 * network I/O must run off the main thread, while tasks that touch views expect the UI thread.
 */
package androidx.work.impl

import android.app.Activity
import android.app.ApplicationExitInfo
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.activity.ComponentActivityLambda13
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.OnBackPressedDispatcherOnBackPressedEventInputLambda0
import androidx.core.content.res.CamUtils
import androidx.core.view.MenuHostHelper
import androidx.datastore.core.`DataStoreImpl$writeActor$1`
import androidx.room.RoomOpenHelper
import androidx.work.InputMergerFactoryClosure
import androidx.work.ListenableWorker
import androidx.work.impl.constraints.controllers.ConstraintController
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.utils.WorkForegroundRunnable
import androidx.work.impl.utils.futures.AbstractFuture
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.workers.ConstraintTrackingWorker
import androidx.work.impl.workers.ConstraintTrackingWorkerKt
import com.amplitude.api.AmplitudeClientLambda0
import com.amplitude.api.Identify
import com.amplitude.api.MiddlewareRunner
import com.auth0.android.Auth0Exception
import com.auth0.android.callback.Callback
import com.auth0.android.request.internal.BaseRequest
import com.datadog.android.api.InternalLogger
import com.datadog.android.core.InternalSdkCore
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.core.internal.CoreFeature
import com.datadog.android.core.internal.CoreFeatureStopClosure2
import com.datadog.android.core.internal.DatadogCore
import com.datadog.android.core.internal.persistence.AsyncEventWriteScope
import com.datadog.android.core.internal.time.DatadogNtpEndpoint
import com.datadog.android.core.internal.time.KronosTimeProvider
import com.datadog.android.internal.system.`BuildSdkVersionProvider$Companion$DEFAULT$1`
import com.datadog.android.internal.telemetry.InternalTelemetryEvent
import com.datadog.android.ndk.internal.DatadogNdkCrashHandlerReadCrashDataClosure2
import com.datadog.android.ndk.internal.NdkCrashLog
import com.datadog.android.ndk.internal.NdkCrashLogDeserializer
import com.datadog.android.rum.GlobalRumMonitor
import com.datadog.android.rum.RumMonitor
import com.datadog.android.rum.internal.DatadogLateCrashReporter
import com.datadog.android.rum.internal.DatadogLateCrashReporterHandleAnrCrashClosure2
import com.datadog.android.rum.internal.RumFeature
import com.datadog.android.rum.internal.RumFeatureOnInitializeClosure
import com.datadog.android.rum.internal.domain.RumContext
import com.datadog.android.rum.internal.monitor.DatadogRumMonitor
import com.datadog.android.rum.internal.startup.RumFirstDrawTimeReporterHandleImpl
import com.datadog.android.rum.internal.utils.WriteOperationSubmitClosure1x1
import com.datadog.android.rum.model.ViewEvent
import com.datadog.android.rum.tracking.ActivityLifecycleTrackingStrategy
import com.datadog.android.rum.tracking.ActivityLifecycleTrackingStrategyRegisterClosure
import com.datadog.android.rum.tracking.ActivityViewTrackingStrategy
import com.datadog.trace.api.`ConfigOrigin$EnumUnboxingLocalUtility`
import com.syvirex.dmp.R
import com.zalnolin.dmx.DMPChangesResponseListener
import com.zalnolin.dmx.DMPJWT
import com.zalnolin.dmx.DMXDynaAIConversationItem
import com.zalnolin.dmx.DMXDynaAISearchResultListItem
import com.zalnolin.dmx.DMXDynaAISearchResultsAdapter
import com.zalnolin.dmx.DMXDynaAISearchResultsController
import com.zalnolin.fmslib.FMSDate
import com.zalnolin.fmslib.FMSLog
import com.zalnolin.fmslib.FMSNotificationHandler
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload
import com.zalnolin.fmslib.ui.FMSAlertAction
import com.zalnolin.fmslib.ui.FMSAlertController
import com.zalnolin.fmslib.ui.FMSFragmentActivity
import com.zalnolin.fmslib.ui.FMSKillSwitchResponseButtonLambda0
import com.zalnolin.moblcontent.MCApplication
import com.zalnolin.moblcontent.MCContentSizesResponseListener
import com.zalnolin.moblcontent.MCUpdatesResponseListener
import com.zalnolin.moblcontent.MCValidateLoginTokenResponseListener
import com.zalnolin.moblcontent.net.request.MCValidateLoginTokenRequest
import com.zalnolin.moblcontent.net.response.MCChangesResponsePayload
import com.zalnolin.moblcontent.net.response.MCContentSizesResponsePayload
import com.zalnolin.moblcontent.net.response.MCUpdatesResponsePayload
import com.zalnolin.moblcontent.net.response.MCValidateLoginTokenResponsePayload
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.messaging.Store
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lyft.kronos.DefaultParam
import com.lyft.kronos.internal.KronosClockImpl
import com.lyft.kronos.internal.ntp.DnsResolverImpl
import com.lyft.kronos.internal.ntp.SntpServiceImpl
import io.sentry.DateUtils
import io.sentry.FeedbackApi
import io.sentry.SentryClientLambda1
import io.sentry.android.core.util.AndroidLazyEvaluator
import io.sentry.util.Objects
import java.io.File
import java.util.Arrays
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.unzip.UnzipEngine
import okhttp3.Request
import org.json.JSONObject

/**
 * kind selects the branch in run. first and second are stored untyped and cast only there, so
 * pairing a kind with arguments of the wrong types compiles but fails with ClassCastException when
 * the task runs. Any kind outside 0 to 28, including a negative one, takes the else branch and is
 * treated as a changes request.
 */
class ProcessorLambda1(val kind: Int, val first: Any?, val second: Any?) : Runnable {

    // Only the prepared HTTP request and the listener are kept; the login token request is not used.
    constructor(
        request: Request,
        listener: MCValidateLoginTokenResponseListener,
        loginTokenRequest: MCValidateLoginTokenRequest
    ) : this(28, request, listener)

    /**
     * Casts to generic types such as List<ConstraintController<Any?>> or Callback<Any?,
     * Auth0Exception> check only the raw class at run time, so a wrong type argument shows up
     * later, where the value is used, rather than at the cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Each branch reads first and second on its own. Kinds share no state except through the
        // objects passed in.
        when (kind) {
            // Reports the generational work id to the Processor through onExecuted, with false as
            // the second argument.
            0 -> {
                (first as Processor).onExecuted(second as WorkGenerationalId, false)
            }
            1 -> {
                val activity = first as ComponentActivity
                val dispatcher = second as OnBackPressedDispatcher
                // Adds a lifecycle observer built from the dispatcher and the activity.
                // addObserver is called directly here, so this kind should be run on the thread
                // that owns the activity's lifecycle.
                activity.lifecycleRegistry.addObserver(
                    ComponentActivityLambda13(
                        dispatcher,
                        activity
                    )
                )
            }
            2 -> {
                (first as CamUtils).onFontRetrieved(second as Typeface)
            }
            3 -> {
                val workerWrapper = first as WorkerWrapper
                val settableFuture = second as SettableFuture<*>
                // The result future's internal value holds an AbstractFuture.Cancellation once
                // that future is cancelled. In that case the given future is cancelled too, with
                // interruption allowed; otherwise nothing happens.
                if (workerWrapper.mWorkerResultFuture.value is AbstractFuture.Cancellation) {
                    settableFuture.cancel(true)
                }
            }
            4 -> {
                val list = first as List<*>
                val constraintTracker = second as ConstraintTracker<*>
                // Each controller receives the tracker's current state, read afresh on every pass,
                // and is then notified through updateCallback with its own callback. An empty list
                // does nothing.
                for (constraint in list as List<ConstraintController<Any?>>) {
                    val currentState = constraintTracker.currentState
                    constraint.currentValue = currentState
                    constraint.updateCallback(constraint.callback, currentState)
                }
            }
            5 -> {
                val workForegroundRunnable = first as WorkForegroundRunnable
                val settableFuture2 = second as SettableFuture<Any?>
                // Unless the foreground runnable's own future was cancelled, the settable future
                // is chained to the worker's foreground info future and completes with its result.
                // Otherwise the settable future is cancelled as well, so nobody waits on info for
                // a cancelled run.
                if (workForegroundRunnable.mFuture.value !is AbstractFuture.Cancellation) {
                    settableFuture2.setFuture(workForegroundRunnable.mWorker.getForegroundInfoAsync())
                } else {
                    settableFuture2.cancel(true)
                }
            }
            6 -> {
                val constraintTrackingWorker = first as ConstraintTrackingWorker
                val listenableFuture = second as ListenableFuture<ListenableWorker.Result>
                // The unmet-constraints flag is read and the result future is set while the
                // worker's lock is held, so the check and the completion form one step for any
                // other code that takes the same lock.
                synchronized(constraintTrackingWorker.lock) {
                    if (constraintTrackingWorker.areConstraintsUnmet) {
                        val tag = ConstraintTrackingWorkerKt.TAG
                        // When constraints are unmet, the outer future completes with Retry and
                        // the delegate future is ignored. Otherwise the outer future follows the
                        // delegate's result.
                        constraintTrackingWorker.future.set(ListenableWorker.Result.Retry())
                    } else {
                        constraintTrackingWorker.future.setFuture(listenableFuture)
                    }
                }
            }
            7 -> {
                val baseRequest = first as BaseRequest<*, *>
                val auth0Callback = second as Callback<Any?, Auth0Exception>
                try {
                    // The request executes synchronously on the current thread, so this kind must
                    // run on a background thread. The outcome is then delivered on the main thread
                    // by a new instance: kind 8 for a result, kind 9 for an Auth0Exception. Only
                    // Auth0Exception is caught, so any other exception escapes run.
                    val executeSync = baseRequest.execute()
                    val threadSwitcher = baseRequest.threadSwitcher
                    (threadSwitcher.adapter as AndroidLazyEvaluator).mainThread(
                        ProcessorLambda1(8, auth0Callback, executeSync)
                    )
                } catch (e: Auth0Exception) {
                    val threadSwitcher2 = baseRequest.threadSwitcher
                    (threadSwitcher2.adapter as AndroidLazyEvaluator).mainThread(
                        ProcessorLambda1(9, auth0Callback, e)
                    )
                }
            }
            8 -> {
                // Runs on the main thread after kind 7 and passes the raw result to onSuccess
                // without a cast.
                val auth0Callback2 = first as Callback<Any?, Auth0Exception>
                val onSuccess = auth0Callback2.onSuccess(second)
            }
            9 -> {
                // Counterpart of kind 8 for the failure path; second must be the Auth0Exception
                // caught in kind 7.
                val auth0Callback3 = first as Callback<Any?, Auth0Exception>
                val onFailure = auth0Callback3.onFailure(second as Auth0Exception)
            }
            10 -> {
                val coreFeature = first as CoreFeature
                // Builds an NTP-backed clock for the core feature and installs it as the time
                // provider.
                val isAtLeastN =
                    (coreFeature.buildSdkVersionProvider as `BuildSdkVersionProvider$Companion$DEFAULT$1`).isAtLeastN
                var context = second as Context
                // On Android N and later, the device-protected storage context is used so the
                // clock's shared preferences can be read during direct boot, before the user
                // unlocks. If that call returns null, the original context is kept.
                if (isAtLeastN) {
                    val deviceProtectedContext = context.createDeviceProtectedStorageContext()
                    if (deviceProtectedContext != null) {
                        context = deviceProtectedContext
                    }
                }
                // The hosts of the four Datadog NTP endpoints, in the order listed, form the
                // server list given to the SNTP service.
                val ntpHosts = listOf(
                    DatadogNtpEndpoint.NTP_0,
                    DatadogNtpEndpoint.NTP_1,
                    DatadogNtpEndpoint.NTP_2,
                    DatadogNtpEndpoint.NTP_3
                ).map { it.host }
                val unit = TimeUnit.MINUTES
                // 30 minutes becomes 1,800,000 ms and 5 minutes becomes 300,000 ms. Both are
                // passed by position to SntpServiceImpl below, so their order must match its
                // constructor.
                val thirtyMinutesMs = unit.toMillis(30L)
                val fiveMinutesMs = unit.toMillis(5L)
                val internalLogger = coreFeature.internalLogger
                val deserializer = NdkCrashLogDeserializer(internalLogger, 2)
                val timeoutMs = DefaultParam.TIMEOUT_MS
                val maxNtpResponseTimeMs = DefaultParam.MAX_NTP_RESPONSE_TIME_MS
                val clock = InputMergerFactoryClosure(29)
                // Mode 0 is Context.MODE_PRIVATE, so only this app can open these preferences.
                // Store wraps them and is shared with Identify.
                val sharedPreferences = context.getSharedPreferences("com.lyft.kronos.shared_preferences", 0)
                val store = Store(sharedPreferences)
                val dnsResolver = DnsResolverImpl()
                val dnsResolver2 = DnsResolverImpl()
                val api = FeedbackApi(clock, dnsResolver, dnsResolver2)
                val identify = Identify(store, clock)
                // The arguments run timeout, five minutes, thirty minutes, then maximum NTP
                // response time. The two durations are both Long values, so swapping them would
                // still compile.
                val sntpService = SntpServiceImpl(
                    api,
                    clock,
                    identify,
                    deserializer,
                    ntpHosts,
                    timeoutMs,
                    fiveMinutesMs,
                    thirtyMinutesMs,
                    maxNtpResponseTimeMs
                )
                val kronosClock = KronosClockImpl(sntpService, clock)
                try {
                    // If starting the sync throws IllegalStateException, the error is logged for
                    // maintainers and setup continues. The Kronos clock and time provider below
                    // are installed even when the first sync could not start.
                    sntpService.syncInBackground()
                } catch (e: IllegalStateException) {
                    DateUtils.`log$default`(
                        coreFeature.internalLogger,
                        5,
                        InternalLogger.Target.MAINTAINER,
                        CoreFeatureStopClosure2.NTP_SYNC_FAILED_MESSAGE,
                        e,
                        false,
                        48
                    )
                }
                // The time provider and the stored clock wrap the same KronosClockImpl, so both
                // read the same synced time.
                coreFeature.timeProvider = KronosTimeProvider(kronosClock, internalLogger)
                coreFeature.kronosClock = kronosClock
            }
            11 -> {
                val datadogCore = first as DatadogCore
                val userInfoProvider = datadogCore
                    .coreFeature
                    .userInfoProvider
                // Because of the safe call, a null UUID is passed on as a null anonymous id rather
                // than as the text "null".
                val uuid = second as UUID?
                userInfoProvider.setAnonymousId(uuid?.toString())
            }
            12 -> {
                val datadogCore2 = first as DatadogCore
                // Configuration telemetry is sent only when a feature named rum is registered;
                // otherwise this kind does nothing.
                val sdkFeature = datadogCore2.getFeature("rum")
                if (sdkFeature != null) {
                    val configuration = second as Configuration
                    val coreConfig = configuration.coreConfig
                    val windowDurationMs =
                        `ConfigOrigin$EnumUnboxingLocalUtility`.getWindowDurationMs(coreConfig.batchSize)
                    // z is true exactly when a proxy is configured. Batch size, upload frequency
                    // and processing level are each turned into numbers by helper lookups before
                    // they go into the telemetry event.
                    val z = coreConfig.proxy != null
                    val baseStepMs = `ConfigOrigin$EnumUnboxingLocalUtility`.getBaseStepMs(coreConfig.uploadFrequency)
                    val maxBatchesPerUploadJob = `ConfigOrigin$EnumUnboxingLocalUtility`.getMaxBatchesPerUploadJob(
                        coreConfig.batchProcessingLevel
                    )
                    sdkFeature.sendEvent(
                        InternalTelemetryEvent.Configuration(
                            configuration.crashReportsEnabled,
                            windowDurationMs,
                            baseStepMs,
                            z,
                            maxBatchesPerUploadJob
                        )
                    )
                }
            }
            13 -> {
                val asyncEventWriteScope = first as AsyncEventWriteScope
                val callback = second as (Any?) -> Any?
                synchronized(asyncEventWriteScope.featureWriteLock) {
                    callback.invoke(asyncEventWriteScope.writer)
                }
            }
            14 -> {
                val workerWrapperBuilder = first as WorkerWrapper.Builder
                // For this kind, the builder's mTags and mSchedulers fields carry a pending crash
                // log and the last view event JSON. With no crash log, nothing runs and nothing is
                // cleared.
                val nDKCrashReportsDataFetcherV1 = workerWrapperBuilder.mTags as NdkCrashLog?
                if (nDKCrashReportsDataFetcherV1 != null) {
                    val jsonObject = workerWrapperBuilder.mSchedulers as JsonObject?
                    val signalName = nDKCrashReportsDataFetcherV1.signalName
                    // For example, a signal name of SIGSEGV produces "NDK crash detected with
                    // signal: SIGSEGV". Locale.US keeps the formatting independent of the device
                    // locale.
                    val format = String.format(
                        Locale.US,
                        "NDK crash detected with signal: %s",
                        *Arrays.copyOf(arrayOf<Any?>(signalName), 1)
                    )
                    // The crash event is sent only when a last view event exists. It carries the
                    // source type from mWorkDatabase plus the crash timestamp, time since app
                    // start, signal, stack trace, message and view JSON. The log after ?: runs
                    // when the safe call yields null, which happens when no rum feature is
                    // registered.
                    if (jsonObject != null) {
                        (second as DatadogCore).getFeature("rum")?.sendEvent(
                            mapOf(
                                *arrayOf(
                                    Pair("type", "ndk_crash"),
                                    Pair(
                                        "sourceType",
                                        workerWrapperBuilder.mWorkDatabase as String
                                    ),
                                    Pair(
                                        "timestamp",
                                        nDKCrashReportsDataFetcherV1.timestamp
                                    ),
                                    Pair(
                                        "timeSinceAppStartMs",
                                        nDKCrashReportsDataFetcherV1.timeSinceAppStartMs
                                    ),
                                    Pair("signalName", signalName),
                                    Pair("stacktrace", nDKCrashReportsDataFetcherV1.stacktrace),
                                    Pair("message", format),
                                    Pair("lastViewEvent", jsonObject)
                                )
                            )
                        ) ?: DateUtils.`log$default`(
                            workerWrapperBuilder.mWorkTaskExecutor as InternalLogger,
                            3,
                            InternalLogger.Target.USER,
                            DatadogNdkCrashHandlerReadCrashDataClosure2.RUM_FEATURE_MISSING_MESSAGE,
                            null,
                            false,
                            56
                        )
                    }
                    // Both fields are cleared once a crash log was found, whether or not it could
                    // be sent, so a later run of this task does not report the same crash again.
                    workerWrapperBuilder.mSchedulers = null
                    workerWrapperBuilder.mTags = null
                }
            }
            15 -> {
                val applicationExitInfo = second as ApplicationExitInfo
                val rumFeature = first as RumFeature
                val internalSdkCore = rumFeature.sdkCore as InternalSdkCore
                // Without a stored last view event the ANR cannot be tied to a view, so only a
                // user-facing log is written.
                val lastViewEvent = internalSdkCore.lastViewEvent
                if (lastViewEvent != null) {
                    val reporter = rumFeature.lateCrashEventHandler as DatadogLateCrashReporter
                    val dataWriter = rumFeature.dataWriter
                    // The as? cast turns anything that does not deserialize to a ViewEvent into
                    // null, and that case is dropped without a log.
                    val viewEvent = reporter.rumEventDeserializer.deserialize(lastViewEvent) as? ViewEvent
                    // The ANR is only reported when it happened after the last known view event
                    if (viewEvent != null && applicationExitInfo.timestamp > viewEvent.date) {
                        val reporterSdkCore = reporter.sdkCore
                        val reporterRumFeature = reporterSdkCore.getFeature("rum")
                        // The reporter's own core is asked for rum again. If it is missing, a user
                        // log is written and no crash event is produced.
                        if (reporterRumFeature == null) {
                            DateUtils.`log$default`(
                                reporterSdkCore.internalLogger,
                                4,
                                InternalLogger.Target.USER,
                                RumFeatureOnInitializeClosure.RUM_FEATURE_MISSING_MESSAGE,
                                null,
                                false,
                                56
                            )
                        } else {
                            // The ANR is written inside a write context for the rum feature. The
                            // closure receives the view event, reporter, exit info and data writer
                            // it needs to build and store the event.
                            reporterRumFeature.withWriteContext(
                                Objects.setOf("rum"),
                                DatadogLateCrashReporterHandleAnrCrashClosure2(
                                    viewEvent,
                                    reporter,
                                    applicationExitInfo,
                                    dataWriter
                                )
                            )
                        }
                    }
                } else {
                    DateUtils.`log$default`(
                        internalSdkCore.internalLogger,
                        3,
                        InternalLogger.Target.USER,
                        RumFeatureOnInitializeClosure.NO_LAST_VIEW_EVENT_MESSAGE,
                        null,
                        false,
                        56
                    )
                }
            }
            16 -> {
                val datadogRumMonitor = first as DatadogRumMonitor
                // A session id is handed on only for an active session whose state is not 1 and
                // whose id differs from RumContext.NULL_UUID; in every other case null is passed.
                val rumSessionScope = datadogRumMonitor.rootScope
                    .activeSession
                var sessionId: String? = null
                if (rumSessionScope != null) {
                    val rumContext = rumSessionScope.rumContext
                    if (rumContext.sessionState != 1 && rumContext.sessionId != RumContext.NULL_UUID) {
                        sessionId = rumContext.sessionId
                    }
                }
                val object1 = second as `DataStoreImpl$writeActor$1`
                // The callback is invoked once, with either the session id or null.
                object1.invoke(sessionId)
            }
            // Removes the on-draw listener that the reporter handle placed on the given view.
            17 -> {
                (first as RumFirstDrawTimeReporterHandleImpl).removeOnDrawListener(second as View)
            }
            18 -> {
                val activityViewTrackingStrategy: ActivityLifecycleTrackingStrategy =
                    first as ActivityViewTrackingStrategy
                val internalLogger = activityViewTrackingStrategy.internalLogger
                val activity = second as Activity
                try {
                    val sdkCore = activityViewTrackingStrategy.sdkCore
                    // Without an sdkCore there is no monitor to look up, so a user log goes to the
                    // unbound logger and no view is stopped.
                    val globalRumMonitor: RumMonitor? = if (sdkCore != null) {
                        GlobalRumMonitor.get(sdkCore)
                    } else {
                        DateUtils.`log$default`(
                            InternalLogger.Companion.UNBOUND,
                            3,
                            InternalLogger.Target.USER,
                            ActivityLifecycleTrackingStrategyRegisterClosure.SDK_CORE_MISSING_MESSAGE,
                            null,
                            false,
                            56
                        )
                        null
                    }
                    // stopView is given an empty attribute map. Any exception from the monitor
                    // lookup or from stopping the view is caught and logged to both maintainer and
                    // telemetry targets instead of escaping run.
                    globalRumMonitor?.stopView(activity, emptyMap())
                } catch (e: Exception) {
                    DateUtils.`log$default`(
                        internalLogger,
                        5,
                        listOf(InternalLogger.Target.MAINTAINER, InternalLogger.Target.TELEMETRY),
                        WriteOperationSubmitClosure1x1.STOP_VIEW_FAILED_MESSAGE,
                        e,
                        48
                    )
                }
            }
            19 -> {
                val dMXDynaAISearchResultsAdapter = first as DMXDynaAISearchResultsAdapter
                val dMXDynaAISearchResultListItem = second as DMXDynaAISearchResultListItem
                // The layout and text view are captured once. Text changes reach them only through
                // runnables posted to the text view, since this loop itself runs off the UI
                // thread.
                val progressLayout = dMXDynaAISearchResultListItem.getProgressLayout()
                val progressTextView = dMXDynaAISearchResultListItem.getProgressTextView()
                val str = "Analyzing your question"
                val app = dMXDynaAISearchResultsAdapter.activity
                // The second message includes the app name from the string resource, for example
                // "Identifying relevant <app name> source content".
                val str2 = "Identifying relevant " + app.getResources().getString(R.string.app_name) +
                        " source content"
                val str3 = "Preparing and synthesizing relevant information"
                val str4 = "Applying advanced Dyna AI reasoning"
                // Each message is shown with zero to three trailing dots, twelve steps per message
                for (str5 in arrayOf(str, str2, str3, str4)) {
                    var i = 0
                    // With i from 0 to 11, i % 4 gives 0, 1, 2, 3 three times over, so each
                    // message cycles through "", ".", "..", "...". At 500 ms per step, a message
                    // lasts six seconds and all four take about 24 seconds.
                    while (i < 12) {
                        val sb = StringBuilder()
                        sb.append(str5)
                        var i2 = 0
                        while (i2 < i % 4) {
                            sb.append(".")
                            i2++
                        }
                        // post queues the update on the view's UI thread; the layout, text view
                        // and built text travel in the posted runnable.
                        progressTextView.post(
                            AmplitudeClientLambda0(
                                progressLayout,
                                progressTextView,
                                sb.toString(),
                                7
                            ))
                        try {
                            // The sleep blocks this thread, so this kind must not run on the main
                            // thread. An interrupt ends the animation at once.
                            Thread.sleep(500)
                        } catch (e: InterruptedException) {
                            return
                        }
                        // Cancellation is checked only after each sleep, so up to 500 ms can pass
                        // before a cancel takes effect. When all messages finish, the last posted
                        // text stays on screen.
                        if (dMXDynaAISearchResultsAdapter.progressMessageThread.cancelled) {
                            return
                        }
                        i++
                    }
                }
            }
            20 -> {
                // Decoding happens on the calling thread. BitmapFactory.decodeFile returns null
                // for a missing or undecodable file, and that null clears the image view.
                val decodeFile = BitmapFactory.decodeFile((first as File).absolutePath)
                val imageView = second as ImageView
                imageView.setImageBitmap(decodeFile)
            }
            21 -> {
                val dMXDynaAISearchResultsController = first as DMXDynaAISearchResultsController
                val text =
                    (second as DMXDynaAIConversationItem).followupQuestions.message
                // The hint comes from the follow-up questions message of the conversation item.
                dMXDynaAISearchResultsController.editText.setHint(text)
            }
            // Forwards the MenuHostHelper value to the notification handler's handleNotification.
            22 -> {
                (first as FMSNotificationHandler).handleNotification(second as MenuHostHelper)
            }
            23 -> {
                val fMSKillSwitchClient = first as FMSFragmentActivity
                val runner = MiddlewareRunner(fMSKillSwitchClient)
                val zipFile = second as ZipFile
                // The cache file name joins the two zipFile strings: for example, "app/main" and
                // "5" give "killswitch-app-main-5.cached". Replacing every slash keeps the name a
                // single file inside the cache directory.
                val cacheName = ("killswitch-" + (zipFile.file as String) + "-" + (zipFile.progressMonitor as String) +
                        ".cached").replace('/', '-')
                val cacheDir = MCApplication.getInstance().cacheDir
                val cacheFile = File(cacheDir, cacheName)
                // zipFile.mode is read as seconds. With mode 3600 and the current time T, a cache
                // file modified after T minus 3,600,000 ms counts as fresh.
                val date = Date()
                // A cached response that is still fresh is used instead of a new query
                if (cacheFile.exists() && cacheFile.lastModified() > date.time - zipFile.mode * 1000L) {
                    try {
                        // Only actions 1 and 3 lead to an alert, shown on the UI thread through
                        // kind 24. Any other fresh cached action ends the task without querying
                        // the network. An unreadable or unparsable cache file is ignored, and the
                        // task falls through to a new query.
                        val cached = FMSDate.stringFromFile(cacheFile)
                        val killSwitchResponse = UnzipEngine(JSONObject(cached))
                        val action = killSwitchResponse.currSplitFileCounter
                        if (action != 1 && action != 3) {
                            return
                        }
                        fMSKillSwitchClient.runOnUiThread(ProcessorLambda1(24, runner, killSwitchResponse))
                        return
                    } catch (e: Exception) {
                    }
                }
                // zipModel holds the query URI. The request below runs synchronously on the shared
                // client, so this kind must run off the main thread.
                val zipModel = zipFile.zipModel as Uri
                FMSLog.d("FMSKillSwitchClient: Querying " + zipModel)
                val builder = Request.Builder()
                builder.url(zipModel.toString())
                val request = builder.build()
                val client = MCApplication.getInstance().sharedHttpClient()
                val body = try {
                    val response = client.newCall(request).execute()
                    if (!response.isSuccessful) {
                        val code = response.code
                        // A failed status returns without caching, except 404. A 404 writes a
                        // fixed JSON body to the cache, so later runs inside the freshness window
                        // read that instead of querying. A call that throws also ends the task.
                        if (code == 400 || code != 404) {
                            return
                        }
                        FMSDate.saveStringToFile(cacheFile, "{\"action\":\"ok\"}")
                        return
                    }
                    response.body
                } catch (e: Exception) {
                    return
                }
                try {
                    body?.use { responseBody ->
                        if (responseBody.contentLength() != 0L) {
                            try {
                                val string = responseBody.string()
                                // The raw text is cached before parsing, so an unparsable body is
                                // still saved. A later fresh run then fails to parse it and falls
                                // back to the network.
                                FMSDate.saveStringToFile(cacheFile, string)
                                val killSwitchResponse = UnzipEngine(JSONObject(string))
                                val action = killSwitchResponse.currSplitFileCounter
                                // As on the cached path, only actions 1 and 3 produce an alert,
                                // posted to the UI thread of the activity held by the runner.
                                if (action == 1 || action == 3) {
                                    (runner.middlewares as FMSFragmentActivity).runOnUiThread(
                                        ProcessorLambda1(24, runner, killSwitchResponse)
                                    )
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
            24 -> {
                val runner = first as MiddlewareRunner
                val killSwitchResponse = second as UnzipEngine
                // Runs on the UI thread after kind 23 and builds an alert from the parsed
                // response. The controller is stored back on the response in crc before any
                // actions are added.
                val handler = OnBackPressedDispatcherOnBackPressedEventInputLambda0(killSwitchResponse, 11)
                val style = FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert
                val title = killSwitchResponse.zipModel as String
                val message = killSwitchResponse.fileHeader as String
                val fMSKillSwitchClient2 = runner.middlewares as FMSFragmentActivity
                killSwitchResponse.crc = FMSAlertController(
                    fMSKillSwitchClient2,
                    title,
                    message,
                    style
                )
                // Each entry's version picks the button. Version 0 gives a cancel-style button,
                // versions 1 and 2 give default-style buttons with different handlers, and any
                // other version is skipped. Every entry gets a new SentryClientLambda1 wrapping
                // the shared handler.
                for (killSwitchAction in killSwitchResponse.localFileHeader as Array<RoomOpenHelper>) {
                    val actionHandler = SentryClientLambda1(killSwitchResponse, handler, fMSKillSwitchClient2, 1)
                    val label = killSwitchAction.configuration as String
                    val action: FMSAlertAction? = when (killSwitchAction.version) {
                        0 -> FMSAlertAction(
                            label,
                            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                            FMSKillSwitchResponseButtonLambda0(actionHandler, 0)
                        )
                        1 -> FMSAlertAction(
                            label,
                            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                            SentryClientLambda1(killSwitchAction, fMSKillSwitchClient2, actionHandler, 2)
                        )
                        2 -> FMSAlertAction(
                            label,
                            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                            FMSKillSwitchResponseButtonLambda0(actionHandler, 1)
                        )
                        else -> null
                    }
                    // Skipped entries add no button. The alert is shown only after all entries
                    // have been handled.
                    if (action != null) {
                        (killSwitchResponse.crc as FMSAlertController).actions.add(action)
                    }
                }
                (killSwitchResponse.crc as FMSAlertController).show()
            }
            25 -> {
                // The token is fetched synchronously and placed in the AtomicReference for other
                // threads to read. Every failure before parsing returns and leaves the reference
                // unchanged.
                val object3 = second as AtomicReference<Any?>
                val application2 = first as MCApplication
                val body = try {
                    // The base URL comes from a string resource, and ehostdm is appended through
                    // the Uri builder so it is encoded as a path segment.
                    val build = Uri.parse(
                        application2.getString(R.string.syvirex_trusted_app_token_url)
                    )
                        .buildUpon()
                    build.appendPath("ehostdm")
                    val url = Request.Builder()
                        .url(build.build().toString())
                        .build()
                    val execute = application2.sharedHttpClient().newCall(url).execute()
                    if (!execute.isSuccessful) {
                        return
                    }
                    execute.body
                } catch (e: Exception) {
                    return
                }
                try {
                    // body!! throws when the response has no body, and the surrounding catch
                    // absorbs that. use closes the body after it is read.
                    val readUtf8 = body!!.use { it.string() }
                    // The reference is set before the expiry is logged, so a token that DMPJWT
                    // cannot parse is still stored. A JSON body without a token key throws before
                    // set and keeps the old value.
                    object3.set(JSONObject(readUtf8).getString("token"))
                    val token = object3.get() as String?
                    FMSLog.v("ehostdm token expires at " + DMPJWT(token).getExpiresAt().toString())
                } catch (e: Exception) {
                }
            }
            26 -> {
                val request = first as Request
                val mCUpdatesResponseListener = second as MCUpdatesResponseListener
                // Every failure reaches updatesDidFail. A failed status passes the HTTP message, a
                // payload with success false passes its error description, and any exception,
                // including parse errors, passes its localized message, which may be null.
                try {
                    val httpClient = MCApplication.getInstance().sharedHttpClient()
                    val response = httpClient.newCall(request).execute()
                    if (!response.isSuccessful) {
                        // The response is closed before the listener is told, so the connection is
                        // released even though its body is never read.
                        response.close()
                        mCUpdatesResponseListener.updatesDidFail(response.message)
                        return
                    }
                    // use closes the body after reading it as a string. A null body throws and is
                    // handled by the catch below.
                    val string = response.body!!.use { it.string() }
                    val mCUpdatesResponsePayload = Gson().fromJson(
                        MCUpdatesResponsePayload::class.java,
                        string
                    ) as MCUpdatesResponsePayload
                    if (mCUpdatesResponsePayload.success) {
                        mCUpdatesResponseListener.updatesWasSuccessful(
                            mCUpdatesResponsePayload.response
                        )
                    } else {
                        val description =
                            mCUpdatesResponsePayload.error.description
                        mCUpdatesResponseListener.updatesDidFail(description)
                    }
                } catch (e: Exception) {
                    FMSLog.log("Failed to decode updates response", 1, e)
                    mCUpdatesResponseListener.updatesDidFail(e.localizedMessage)
                }
            }
            27 -> {
                val request2 = first as Request
                val mCContentSizesResponseListener = second as MCContentSizesResponseListener
                // Unlike the updates request, a failed status returns with no listener callback,
                // and an exception is only logged. The listener hears only of success.
                try {
                    val httpClient2 = MCApplication.getInstance().sharedHttpClient()
                    val response2 = httpClient2.newCall(request2).execute()
                    if (!response2.isSuccessful) {
                        return
                    }
                    val string2 = response2.body!!.use { it.string() }
                    val mCContentSizesResponsePayload = Gson().fromJson(
                        MCContentSizesResponsePayload::class.java,
                        string2
                    ) as MCContentSizesResponsePayload
                    mCContentSizesResponseListener.contentSizesWasSuccessful(
                        mCContentSizesResponsePayload.response
                    )
                } catch (e2: Exception) {
                    FMSLog.log("Failed to decode content sizes response", 1, e2)
                }
            }
            28 -> {
                val request3 = first as Request
                val mCValidateLoginTokenResponseListener = second as MCValidateLoginTokenResponseListener
                try {
                    val build2 = MCApplication.getInstance().sharedHttpClient().newCall(
                        request3
                    ).execute()
                    // The body is read before the status is checked, so error responses are parsed
                    // too: a failed status is decoded as the common response payload and passed to
                    // validateLoginTokenDidFail.
                    val readUtf82 = build2.body!!.use { it.string() }
                    val gson = Gson()
                    if (build2.isSuccessful) {
                        val mCValidateLoginTokenResponsePayload = gson.fromJson(
                            MCValidateLoginTokenResponsePayload::class.java,
                            readUtf82
                        ) as MCValidateLoginTokenResponsePayload
                        // With a successful status but success false, the whole decoded payload
                        // goes to the failure callback.
                        if (mCValidateLoginTokenResponsePayload.success) {
                            mCValidateLoginTokenResponseListener.validateLoginTokenWasSuccessful(
                                mCValidateLoginTokenResponsePayload.response
                            )
                        } else {
                            mCValidateLoginTokenResponseListener.validateLoginTokenDidFail(
                                mCValidateLoginTokenResponsePayload
                            )
                        }
                    } else {
                        mCValidateLoginTokenResponseListener.validateLoginTokenDidFail(
                            gson.fromJson(
                                FMSWebserviceCommonResponsePayload::class.java,
                                readUtf82
                            ) as FMSWebserviceCommonResponsePayload
                        )
                    }
                } catch (e2: Exception) {
                    FMSLog.log("Failed to decode validate token response", 1, e2)
                    // An exception, whether from the network or from malformed JSON, becomes a
                    // built failure payload with type internal-error, so the listener still gets a
                    // failure callback.
                    val fMSWebserviceCommonResponsePayload =
                        FMSWebserviceCommonResponsePayload()
                    fMSWebserviceCommonResponsePayload.success = false
                    val error = FMSWebserviceCommonResponsePayload.Error()
                    fMSWebserviceCommonResponsePayload.error = error
                    error.type = "internal-error"
                    error.description = "An error occurred during communication"
                    error.details = "An error occurred during communication"
                    mCValidateLoginTokenResponseListener.validateLoginTokenDidFail(
                        fMSWebserviceCommonResponsePayload
                    )
                }
            }
            else -> {
                // Reached by any kind not matched above. It sends the changes request
                // synchronously on the shared client, so it must run off the main thread.
                val request4 = first as Request
                val dMPChangesResponseListener = second as DMPChangesResponseListener
                try {
                    val build3 = MCApplication.getInstance().sharedHttpClient().newCall(
                        request4
                    ).execute()
                    // A failed status returns with no callback, and exceptions are only logged.
                    // Only a decoded payload reaches the listener, through changesWasSuccessful or
                    // the argument-free changesDidFail.
                    if (!build3.isSuccessful) {
                        return
                    }
                    val string3 = build3.body!!.use { it.string() }
                    val mCChangesResponsePayload = Gson().fromJson(
                        MCChangesResponsePayload::class.java,
                        string3
                    ) as MCChangesResponsePayload
                    val success = mCChangesResponsePayload.success
                    if (success) {
                        dMPChangesResponseListener.changesWasSuccessful(
                            mCChangesResponsePayload.response
                        )
                    } else {
                        val description = mCChangesResponsePayload.error.description
                        dMPChangesResponseListener.changesDidFail()
                    }
                } catch (e2: Exception) {
                    FMSLog.log("Failed to decode changes response", 1, e2)
                }
            }
        }
    }
}
