/*
 * Runs the app's single activity: it moves a launch state machine from splash through login,
 * install options and install progress to the main screen, refreshes or validates login tokens,
 * applies managed-device restrictions, and opens documents in a navigation controller. The
 * lifecycle callbacks share fields. onCreate registers notification-center observers that
 * onDestroy removes. onStart does first-run setup and picks the root fragment, while onResume
 * reads restrictions and enforces idle and session limits. updateLaunchState advances launchState,
 * which onSaveInstanceState saves for onCreate to restore. Login goes through auth0WebAuth, which
 * builds a PKCE authorize URI for an authentication activity, and logOut clears stored credentials
 * and account preferences.
 */
package com.zalnolin.moblcontent.ui

import android.app.Activity
import android.content.Intent
import android.content.RestrictionsManager
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.URLUtil
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatDelegateImpl
import androidx.core.view.MenuHostHelper
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.emoji2.text.MetadataRepo
import androidx.metrics.performance.`JankStatsApi24Impl$$ExternalSyntheticLambda0`
import androidx.room.RoomOpenHelper
import androidx.work.impl.WorkerWrapper.Builder

import com.amplitude.api.DeviceInfo
import com.amplitude.api.MiddlewareRunner
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.authentication.storage.CredentialsManagerException
import com.auth0.android.authentication.storage.CryptoUtil
import com.auth0.android.authentication.storage.`SecureCredentialsManager$$ExternalSyntheticLambda0`
import com.auth0.android.callback.Callback
import com.auth0.android.provider.AuthenticationActivity
import com.auth0.android.provider.BrowserPicker
import com.auth0.android.provider.CustomTabsOptions
import com.auth0.android.provider.LifecycleAwareCallback
import com.auth0.android.provider.OAuthManager
import com.auth0.android.provider.WebAuthProvider
import com.auth0.android.request.DefaultClient
import com.auth0.android.request.internal.GsonAdapter
import com.auth0.android.request.internal.`GsonAdapter$Companion$forMap$1`
import com.auth0.android.request.internal.GsonProvider
import com.auth0.android.result.Credentials
import com.syvirex.dmp.R
import com.zalnolin.dmx.DMPJWT
import com.zalnolin.dmx.DMXBarButtonItemImageView
import com.zalnolin.dmx.`DMXDynaAIHistoryView$1`
import com.zalnolin.dmx.`DMXSettingsFragment$3$$ExternalSyntheticLambda0`
import com.zalnolin.dmx.SYVIREXAuthenticationFragment
import com.zalnolin.fmslib.FMSDate
import com.zalnolin.fmslib.FMSFeedbackPromptTracker
import com.zalnolin.fmslib.FMSLog
import com.zalnolin.fmslib.FMSNotificationCenter
import com.zalnolin.fmslib.FMSUtils
import com.zalnolin.fmslib.ui.FMSAlertAction
import com.zalnolin.fmslib.ui.FMSAlertAction.FMSAlertActionStyle
import com.zalnolin.fmslib.ui.FMSAlertController
import com.zalnolin.fmslib.ui.FMSAlertController.FMSAlertControllerStyle
import com.zalnolin.fmslib.ui.FMSBarButtonItem
import com.zalnolin.fmslib.ui.`FMSFragment$$ExternalSyntheticLambda3`
import com.zalnolin.fmslib.ui.FMSFragmentActivity
import com.zalnolin.fmslib.ui.FMSNavigationController
import com.zalnolin.fmslib.ui.FMSWebView
import com.zalnolin.moblcontent.MCApplication
import com.zalnolin.moblcontent.data.MCDocumentId
import com.zalnolin.moblcontent.net.MCProtocol
import com.zalnolin.moblcontent.net.request.MCValidateLoginTokenRequest
import com.zalnolin.moblcontent.ui.fragments.MCArticleFragment
import com.zalnolin.moblcontent.ui.fragments.MCAuthenticationFragment
import com.zalnolin.moblcontent.ui.fragments.MCAuthenticationFragment.Notification
import com.zalnolin.moblcontent.ui.fragments.MCBaseFragment
import com.zalnolin.moblcontent.ui.fragments.MCDocumentFragment
import com.zalnolin.moblcontent.ui.fragments.MCSplashFragment
import com.zalnolin.moblcontent.updates.MCUpdateHelper
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategoriesHelper
import com.zalnolin.moblcontent.utils.MCDatabaseHelper
import com.zalnolin.moblcontent.utils.MCStorageHelper
import com.google.firebase.messaging.Store

import de.greenrobot.dao.internal.LongHashMap

import io.sentry.BaggageHeader
import io.sentry.Breadcrumb
import io.sentry.PropagationContext
import io.sentry.`Scopes$$ExternalSyntheticLambda0`
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.hints.SessionStartHint
import io.sentry.transport.`RateLimiter$1`
import io.sentry.util.LogUtils
import io.sentry.util.Objects

import java.io.File
import java.security.SecureRandom
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Timer
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicLong

import kankan.wheel.widget.WheelScroller

import kotlin.coroutines.`CombinedContext$$ExternalSyntheticLambda0`
import net.lingala.zip4j.core.HeaderReader

import okhttp3.HttpUrl

@Suppress("TooManyFunctions")
class MCMainActivity : FMSFragmentActivity() {

    /**
     * Created once in onStart; onResume calls hide on it with a non-null assertion, so it relies
     * on onStart having run first. auth0WebAuth shows it, and the migration observer registered in
     * onResume hides it again.
     */
    @JvmField
    var activityIndicator: DeviceInfo? = null
    /**
     * Built lazily in auth0WebAuth from the middleware context's client id and domain, then reused
     * by later web logins.
     */
    @JvmField
    var auth0: Auth0? = null
    /**
     * This and the success observer are registered in onCreate before super.onCreate, and removed
     * and nulled in onDestroy.
     */
    @JvmField
    var auth0DidFailObserver: FMSNotificationCenter.Observer? = null
    @JvmField
    var auth0DidSucceedObserver: FMSNotificationCenter.Observer? = null
    /**
     * Copied from the "auth0_ephemeral_sessions" restriction on each resume; when true,
     * auth0WebAuth rebuilds its custom tabs options with the ephemeral flag set.
     */
    @JvmField
    var auth0EphemeralSessions = false
    /**
     * Only registered when onCreate restores from saved state; onDestroy removes it whether or not
     * it was set.
     */
    @JvmField
    var fragmentRestoredObserver: FMSNotificationCenter.Observer? = null
    /**
     * Minutes from the "idle_timeout_minutes" restriction; zero turns the idle check off. onPause
     * stores a deadline and onResume compares the clock against it.
     */
    @JvmField
    var idleTimeoutMinutes = 0
    @JvmField
    var mainDatabaseIncrementalFinishedObserver: FMSNotificationCenter.Observer? = null
    /**
     * Added on every onResume and removed on every onPause, so at most one such observer is live
     * while the activity is in the foreground.
     */
    @JvmField
    var mainDatabaseIncrementalObserver: FMSNotificationCenter.Observer? = null
    /**
     * Minutes from the "max_session_duration_minutes" restriction; onResume only consults it when
     * idleTimeoutMinutes is zero.
     */
    @JvmField
    var maxSessionDurationMinutes = 0
    /**
     * restartActivity clears this; onSaveInstanceState creates a fresh controller when it is null
     * so an identifier can always be saved.
     */
    @JvmField
    var navigationController: FMSNavigationController? = null
    /**
     * Registered once in onCreate behind a null check, so a second onCreate on the same instance
     * does not add a duplicate observer.
     */
    @JvmField
    var notificationObserver: FMSNotificationCenter.Observer? = null
    /**
     * Launch step: 0 SPLASH, 1 TOS, 2 LOGIN, 3 INSTALL_OPTIONS, 4 INSTALL_PROGRESS and 5 for the
     * fully visible main state. It is saved and restored through the instance state bundle.
     */
    @JvmField
    var launchState = 0
    /**
     * True only when onCreate got no saved state; onStart does its first-run work once and then
     * clears it.
     */
    @JvmField
    var firstStart = true
    /**
     * onResume treats an "fmstoken" restriction whose text differs from this value as a new token
     * to validate.
     */
    @JvmField
    var oldEnterpriseToken = ""
    /**
     * Set just before an enterprise token validation request is sent; while it is true and no
     * refresh token is stored, updateLaunchState stops instead of taking the login path.
     */
    @JvmField
    var isAttemptingTokenAuth = false

    /**
     * Account store whose members are read as stored values: domainUrl holds the token passed to
     * DMPJWT, networkingClient holds the connection type compared with "guest_access", domain
     * holds the flag checked in onStart, and auth0UserAgent holds the fallback id token.
     */
    @JvmField
    val accountHelper: Auth0
    @JvmField
    val alertDialogHelper: MCStorageHelper
    @JvmField
    val notificationCenter: MenuHostHelper
    /**
     * False until the initial install finishes; onStart then starts the install or warns when
     * offline, and updateLaunchState shows install progress.
     */
    @JvmField
    val updateDataDone: DeviceInfo
    /**
     * Older storage setting ("lite" or "full") under "DatabaseMode"; onStart migrates it into an
     * operating mode, and the storage_option restriction still writes it.
     */
    @JvmField
    val databaseMode: MenuHostHelper
    /**
     * Stored category selection; onStart compares it with ALL_CATEGORIES to choose between the
     * complete and partial operating modes.
     */
    @JvmField
    val localAssetCategories: RoomOpenHelper
    /**
     * Operating mode ordinal: 0 is unknown, and onStart's logs name 1 MINIMAL, 2 PARTIAL and 3
     * COMPLETE.
     */
    @JvmField
    val currentOperatingMode: RoomOpenHelper
    /**
     * Mode the user is moving to; an unknown value (0) makes updateLaunchState stop at the install
     * options step.
     */
    @JvmField
    val newOperatingMode: RoomOpenHelper
    /**
     * When set, updateLaunchState routes to install options even if the mode is known; a
     * storage_option restriction clears it.
     */
    @JvmField
    val isNeedToShowInstallOptions: DeviceInfo
    /**
     * Mirrors the "sso_connection" restriction; onResume deletes it when the restriction is
     * absent.
     */
    @JvmField
    val ssoConnection: MenuHostHelper

    /**
     * The fields below are built from shared singletons, and the preference-backed ones all share
     * the preferences from the Store instance.
     */
    init {
        MCStorageHelper.getInstance()
        accountHelper = Auth0.getInstance()
        // Builds the shared storage helper when none exists yet, so the assignment to
        // alertDialogHelper below reads the one built here.
        if (MCStorageHelper.`instance$1` == null) {
            val helper = MCStorageHelper()
            helper.application = MCApplication.getInstance()
            Builder.getInstance()
            MCStorageHelper.`instance$1` = helper
        }
        alertDialogHelper = MCStorageHelper.`instance$1`
        notificationCenter = MenuHostHelper.getInstance()
        SessionStartHint.getInstance()
        val storeInstance = Store.getInstance()
        updateDataDone = storeInstance.provideUpdateDataDone()
        val preferences = storeInstance.store
        databaseMode = MenuHostHelper(preferences, "DatabaseMode", null, 23)
        localAssetCategories = RoomOpenHelper(0, 4, preferences, "DMPAssetCategoriesHelper")
        currentOperatingMode = storeInstance.provideCurrentOperatingMode()
        newOperatingMode = storeInstance.provideNewOperatingMode()
        isNeedToShowInstallOptions = DeviceInfo(3, preferences, "IsNeedToShowInstallOptions", false)
        ssoConnection = MenuHostHelper(preferences, "SSOConnection", null, 23)
    }

    /**
     * Returns the id token of the given credentials, or the stored id token if the credentials have none.
     */
    fun idToken(credentials: Credentials): String? {
        val idToken = credentials.idToken
        if (TextUtils.isEmpty(idToken)) {
            // The fallback may itself be null. The message sent to Sentry and the log records
            // which case happened, and the fallback is returned either way.
            val existingIdToken = (accountHelper.auth0UserAgent as MenuHostHelper).get_2()
            val message = if (existingIdToken != null) {
                "CredentialsManager's credentials don't have an idToken\nRe-using existing id token"
            } else {
                "CredentialsManager's credentials don't have an idToken\nThere is no existing id token, so final idToken is nil"
            }
            Sentry.getCurrentScopes().captureMessage(message, SentryLevel.INFO)
            FMSLog.i(message)
            return existingIdToken
        }
        return idToken
    }

    /**
     * Activities can call this method to create a navigationControllerBackButtonItem that will work
     * consistently with MCMainActivity's back button behavior.
     */
    override fun getNavigationControllerBackButtonItem(aBackButtonListener: `DMXDynaAIHistoryView$1`?): FMSBarButtonItem {
        val backButtonView: View = LayoutInflater.from(this)
            .inflate(R.layout.dmx_bar_button_back, null, false) as DMXBarButtonItemImageView
        val backButtonItem = FMSBarButtonItem(this, backButtonView)
        backButtonItem.setEnabled(true)
        backButtonItem.setOnClickListener(aBackButtonListener)
        // One size is used for both width and height, so the back button view comes out square.
        val imageSize = FMSDate.dpToPx(this, 40.0f)
        backButtonView.setLayoutParams(RelativeLayout.LayoutParams(imageSize, imageSize))
        return backButtonItem
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For this request code with RESULT_OK, a result with neither "showWelcome" nor "url"
        // closes the activity. A "url" result becomes the intent data and advances the launch
        // state.
        if (requestCode == 11101 && resultCode == RESULT_OK) {
            if (!data!!.getBooleanExtra("showWelcome", false) && !data.hasExtra("url")) {
                finish()
            } else if (data.hasExtra("url")) {
                intent.data = Uri.parse(data.getStringExtra("url"))
                updateLaunchState()
            }
        }
        // For this request code, a cancelled result closes the activity and an OK result drops the
        // current intent.
        if (requestCode == 10101) {
            if (resultCode == RESULT_CANCELED) {
                finish()
                return
            }
            if (resultCode == RESULT_OK) {
                setIntent(null)
            }
        }
    }

    public override fun onBackPressed() {
        val currentFragment = rootFragment
        // The root fragment gets the first chance; the default back handling runs only when there
        // is no root fragment or it does not consume the press.
        if (currentFragment == null || !currentFragment.handleBackButton()) {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val application = MCApplication.getInstance()
        // Only the night-mode bits are compared with the value onStart recorded, so configuration
        // changes that leave those bits alone never restart the activity.
        val uiNightMode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
        if (application.systemDarkMode != uiNightMode) {
            application.systemDarkMode = uiNightMode
            restartActivity()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        FMSLog.i("+MCMainActivity:onCreate")

        // Load a dummy page into a throwaway WebView before the UI is set up.
        val lWebViewDummy = FMSWebView(this)
        val lWebSettings = lWebViewDummy.settings
        lWebSettings.javaScriptEnabled = true
        lWebSettings.loadsImagesAutomatically = true
        // Don't show the zoom controls.
        lWebSettings.displayZoomControls = false
        lWebSettings.allowFileAccess = true
        lWebViewDummy.loadData("<html><body>Dummy</body></html>", "text/html", "utf8")

        AppCompatDelegateImpl(this, null, null, this).applyApplicationSpecificConfig(true)

        // Without saved state this is a first start. Otherwise launchState comes back from the
        // bundle (0 when missing), and an observer waits for the restored fragment along with the
        // saved navigation controller identifier.
        firstStart = (savedInstanceState == null)
        if (!firstStart) {
            if (savedInstanceState != null) {
                launchState = savedInstanceState.getInt(MC_MAIN_ACTIVITY_LAUNCH_STATE_KEY, 0)
                val lNavigationControllerIdentifier = savedInstanceState.getString(MC_MAIN_ACTIVITY_NAVIGATION_CONTROLLER_KEY)
                fragmentRestoredObserver = notificationCenter.addObserver("FMSFragment.fragmentRestored", `FMSFragment$$ExternalSyntheticLambda3`(5, this, lNavigationControllerIdentifier))
            }
        }

        // Both observers log through the companion helpers. The success event compares against the
        // token stored at the moment the notification arrives, and the bundle supplies the id
        // token, access token, reason and auth type.
        auth0DidSucceedObserver = notificationCenter.addObserver("auth0DidSucceedNotification") { aBundle: Bundle? ->
            logMobileAuthenticationSucceededEvent((accountHelper.domainUrl as MenuHostHelper).get_2(), aBundle!!.getString("id_token"), aBundle.getString("access_token"), aBundle.getString("auth_type"))
        }
        auth0DidFailObserver = notificationCenter.addObserver("auth0DidFailNotification") { aBundle: Bundle? ->
            logMobileAuthenticationFailedEvent(aBundle!!.getString("access_token"), aBundle.getString("reason"), aBundle.getString("auth_type"))
        }

        // super.onCreate is called after restoring launchState and adding the observers above.
        super.onCreate(savedInstanceState)

        // Remove the drawer's second child view.
        val drawerLayout = findViewById<DrawerLayout>(R.id.debug_drawer_layout)
        drawerLayout.removeViewAt(1)

        // Reads the database property for each content id and discards it, so whatever the getter
        // does happens here during startup rather than on first use.
        val contentIds = MCApplication.getInstance().contentIds
        for (contentId in contentIds) {
            MCDatabaseHelper.getInstanceForContentId(contentId).database
        }

        if (notificationObserver == null) {
            notificationObserver = notificationCenter.addObserver("MCNotification") { aBundle: Bundle? ->
                try {
                    val contentId = aBundle!!.getString("contentId")
                    val notificationId = aBundle.getString(FMSNotificationCenter.NOTIFICATION_ID)
                    if (notificationId != null) {
                        when (notificationId) { // this macro is the notification string from the purchase process denoting successful purchase.
                            MCUtilities.MC_SELL_PRODUCT_PURCHASE_SUCCESS -> {
                                val collectionId = MCUtilities.extractIntFromBundle(
                                    aBundle,
                                    MCUtilities.MC_NOTIFICATION_COLLECTION_ID
                                )
                                // Only a positive collection id invalidates tab set visibility on
                                // that content's database.
                                if (collectionId > 0) {
                                    val database =
                                        MCDatabaseHelper.getInstanceForContentId(contentId!!)
                                            .database
                                    database.invalidateTabSetVisibility()
                                }
                            }

                            MediaFileFetcher.MC_SELL_PRODUCT_DOWNLOAD_SUCCESS -> {
                                val paymentAssetId = aBundle.getInt(MCUtilities.MC_ASSET_ID)
                                val paymentProductCode =
                                    aBundle.getString(MCUtilities.MC_PRODUCT_CODE)
                                val mediaFileFetcher = MediaFileFetcher.getInstance()
                                for (mediaFile in mediaFileFetcher.mediaFiles) {
                                    // Only the first media file matching both the asset id and the
                                    // product code is used. Interactive assets also carry their
                                    // asset name as the doc type qualifier, and the objects-since
                                    // migration runs on that content's database.
                                    if (paymentAssetId == mediaFile.assetId && mediaFile.linkCode == paymentProductCode) {
                                        val uuidPrefix = mediaFile.uuidPrefix
                                        val objectsSince = DMPObjectsSinceResponse()
                                        val interactive = mediaFile.isAssetInteractive
                                        if (interactive) {
                                            objectsSince.docTypeQualifierAssets = mediaFile.assetName
                                        }
                                        objectsSince.setIds(uuidPrefix, mediaFile.assetId.toString())
                                        DMXProfileController.getDatabaseWithContentId(contentId!!)
                                            ?.migrateObjectsSince(objectsSince)
                                        break
                                    }
                                }
                            }

                            // Content-opened notifications, and any id not listed, leave state
                            // unchanged.
                            MCUtilities.MC_CONTENT_OPENED -> {}
                        }
                    }
                } catch (e: Exception) {
                    FMSLog.e("EXCEPTION: ", e)
                }
            }
        }
        FMSLog.i("-MCMainActivity:onCreate")
    }

    public override fun onDestroy() {
        FMSLog.i("+MCMainActivity:onDestroy")
        super.onDestroy()

        // All four observers are removed and their fields nulled, so no handler keeps calling into
        // a destroyed activity.
        notificationCenter.removeObserver(notificationObserver)
        notificationObserver = null
        notificationCenter.removeObserver(auth0DidFailObserver)
        auth0DidFailObserver = null
        notificationCenter.removeObserver(auth0DidSucceedObserver)
        auth0DidSucceedObserver = null
        notificationCenter.removeObserver(fragmentRestoredObserver)
        fragmentRestoredObserver = null

        // The update is marked finished and any pending check is cancelled before a new timer is
        // made, so repeated destroys leave only one scheduled check.
        val updateHelper = MCUpdateHelper.getInstance()
        updateHelper.setUpdateFinished()
        updateHelper.timerUpdateCheck?.cancel()
        // Schedule the next update check in four hours.
        val timer = Timer()
        updateHelper.timerUpdateCheck = timer
        timer.schedule(`RateLimiter$1`(updateHelper, 2), 14400000L)
        FMSLog.i("-MCMainActivity:onDestroy")
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val url = intent.data
        FMSLog.i("MCMainActivity:handleNewIntent(" + (if (url != null) (url.toString() + ")") else ")"))

        // An expired-session extra together with an expired account posts an authentication
        // notification with the guest alert. Failing that, a URL in the intent posts a plain
        // authentication notification.
        if (intent.hasExtra("login_session_was_expired") && accountHelper.isAccountExpired()) {
            FMSLog.i("calling startAuthenticationFragment because we had the EXPIRED_KEY extra, and the account is expired.")
            val notification = Notification(0)
            notification.showGuestAlert = true
            MenuHostHelper.getInstance().postNotification(notification)
        } else if (url != null) {
            FMSLog.i("calling startAuthenticationFragment because we had no url.")
            MenuHostHelper.getInstance().postNotification(Notification())
        }

        // Stored so onStart and restartActivity see the newest intent.
        setIntent(intent)
    }

    public override fun onPause() {
        FMSLog.i("+MCMainActivity:onPause")
        super.onPause()

        // Stores the idle deadline as now plus the timeout; 15 minutes gives now + 900,000 ms.
        // onResume reads it, removes it and logs out once it has passed.
        if (idleTimeoutMinutes != 0) {
            val currentTime = System.currentTimeMillis()
            FMSDate.setPreferenceLong("idleTimeoutTime", currentTime + idleTimeoutMinutes * 60 * 1000L)
        }
        // Paired with the registration in onResume.
        MenuHostHelper.getInstance().removeObserver(mainDatabaseIncrementalObserver)

        FMSLog.i("-MCMainActivity:onPause")
    }

    public override fun onResume() {
        FMSLog.i("+MCMainActivity:onResume")
        super.onResume()

        // Re-registered on each resume; when migration on the main database finishes, the activity
        // indicator is hidden.
        mainDatabaseIncrementalObserver = MenuHostHelper.getInstance().addObserver("migrateOnMainDatabaseNotification") { _ -> activityIndicator!!.hide() }

        activityIndicator!!.hide()

        val accountHelper = accountHelper
        // Token checks run only in state 5, the fully visible main state, and not while offline
        // mode is on.
        if (launchState == MC_FULLY_VISIBLE_APP_STATE) {
            if ((Builder.getInstance().mSchedulers as DeviceInfo).get()) {
                FMSLog.i("onResume: Not checking the Auth token because we're in offline mode.")
            } else if (accountHelper.isAccountExpired()) {
                val tokenOld = (accountHelper.domainUrl as MenuHostHelper).get_2()
                if (!TextUtils.isEmpty(tokenOld)) {
                    val dmpdmxtoken = DMPJWT(tokenOld)
                    // Log out when the token expired more than 330 days ago.
                    val tokenExpiredSince = 330L * 24 * 60 * 60 * 1000
                    // The 330-day window is 28,512,000,000 ms; a token whose expiry is at or
                    // before now minus that triggers a logout with restart.
                    if (dmpdmxtoken.expiresAt.time <= System.currentTimeMillis() - tokenExpiredSince) {
                        logOut(true)
                    }
                    val lAuth0Context = MiddlewareRunner.getInstance().getAuth0()
                    val lAccount = Auth0.getInstance(lAuth0Context.clientId as String, lAuth0Context.domain as String)
                    val harambeApiClient = MetadataRepo(lAccount)
                    val auth0Deprecated = Auth0(harambeApiClient, this, Store(this))
                    // The refresh runs only when stored credentials pass the check with 60 and the
                    // device is online. Here RefreshCallback gets the old token and 0, while
                    // updateLaunchState passes 1.
                    if (auth0Deprecated.hasValidCredentials(60L)) {
                        if (FMSUtils.isOnline()) {
                            SessionStartHint.getInstance()
                            HeaderReader.addEntry("refresh-auth0-creds-from-manager-a", LinkedHashMap<String, String>())
                            getCredentials(auth0Deprecated, RefreshCallback(this, tokenOld, 0), dmpdmxtoken.currentProfId)
                        } else {
                            FMSLog.i("Not attempting to refresh the token because we appear to be offline.")
                        }
                    }
                }
            }
        }

        // Managed restrictions are read on every resume, so values changed by the device
        // administrator apply the next time the activity comes to the front.
        val restrictionsManager = getSystemService(RESTRICTIONS_SERVICE) as RestrictionsManager
        val restrictionBundle = restrictionsManager.applicationRestrictions
        @Suppress("UNUSED_VARIABLE") val disableAppolloDebugging =
            restrictionBundle.getBoolean("disable_ce", false)
        val mobileDataMode = Builder.getInstance()
        var restrictionsMobileData =
            restrictionBundle.getString("mobile_data", "")
        // Both recognized values set the same flag to true and differ only in whether mobile data
        // is enabled; any other value changes nothing.
        if (restrictionsMobileData == "enable_mobile_data") {
            (mobileDataMode.mWorkTaskExecutor as DeviceInfo).set(true)
            FMSUtils.setMobileDataEnabled(true)
        } else if (restrictionsMobileData == "wifi_only") {
            (mobileDataMode.mWorkTaskExecutor as DeviceInfo).set(true)
            FMSUtils.setMobileDataEnabled(false)
        }
        restrictionsMobileData = restrictionBundle.getString("automatic_updates", "")
        // The same variable is reused for "automatic_updates". Both values set the first flag to
        // true and set the second flag in opposite ways; other values change nothing.
        if (restrictionsMobileData == "automatic") {
            (mobileDataMode.mConfiguration as DeviceInfo).set(true)
            (mobileDataMode.mWorkDatabase as DeviceInfo).set(false)
        } else if (restrictionsMobileData == "manual") {
            (mobileDataMode.mConfiguration as DeviceInfo).set(true)
            (mobileDataMode.mWorkDatabase as DeviceInfo).set(true)
        }
        // Bundle.getInt returns 0 for a missing key, so an absent restriction turns the session
        // and idle limits off.
        maxSessionDurationMinutes = restrictionBundle.getInt("max_session_duration_minutes")
        idleTimeoutMinutes = restrictionBundle.getInt("idle_timeout_minutes")
        auth0EphemeralSessions = restrictionBundle.getBoolean("auth0_ephemeral_sessions")
        val restrictionSSOConnection = restrictionBundle.getString("sso_connection")
        // A configured SSO connection is stored and the enterprise token is skipped; without one,
        // the stored connection is deleted and "fmstoken" is considered.
        if (restrictionSSOConnection != null) {
            ssoConnection.set(restrictionSSOConnection)
        } else {
            ssoConnection.delete()
            val restrictionEnterpriseToken = restrictionBundle.getString("fmstoken")
            if (restrictionEnterpriseToken != null) {
                // A token equal to the last one still counts as new when the stored token expires
                // within the next hour (3,600,000 ms from now).
                var newToken = !restrictionEnterpriseToken.contentEquals(oldEnterpriseToken)
                if (!newToken) {
                    val token = (accountHelper.domainUrl as MenuHostHelper).get_2()
                    if (!TextUtils.isEmpty(token)) {
                        val dmpdmxtoken = DMPJWT(token)
                        val currentExpiry = dmpdmxtoken.expiresAt
                        if (currentExpiry != null) {
                            newToken = currentExpiry.before(Date(System.currentTimeMillis() + 60L * 60L * 1000L))
                        }
                    }
                }
                // Validation is sent only when online. Setting isAttemptingTokenAuth first keeps
                // updateLaunchState from sending the user to login meanwhile.
                if (newToken && FMSUtils.isOnline()) {
                    isAttemptingTokenAuth = true
                    val device_id = MiddlewareRunner.`getInstance$1`().deviceID
                    MCProtocol.sendValidateLoginTokenRequest(MCValidateLoginTokenRequest(restrictionEnterpriseToken, "enterprise", device_id), TokenValidationCallback(this, restrictionEnterpriseToken))
                }
            }
        }

        val storageOptionMode = restrictionBundle.getString("storage_option")
        if (storageOptionMode != null) {
            FMSLog.v("Preset Storage Option: $storageOptionMode")
            var dispatchUpdate = false
            var newOperatingMode = 0
            // minimal gives mode 1 with categories without images and "lite". full gives mode 3
            // with all categories and "full". partial gives mode 2 with categories without images
            // and "full". Any other value dispatches nothing.
            when (storageOptionMode) {
                "minimal" -> {
                    dispatchUpdate = true
                    newOperatingMode = 1
                    localAssetCategories.set(MCAssetCategoriesHelper.CATEGORIES_WITHOUT_IMAGE)
                    databaseMode.set("lite")
                }

                "full" -> {
                    dispatchUpdate = true
                    newOperatingMode = 3
                    localAssetCategories.set(MCAssetCategoriesHelper.ALL_CATEGORIES)
                    databaseMode.set("full")
                }

                "partial" -> {
                    dispatchUpdate = true
                    newOperatingMode = 2
                    localAssetCategories.set(MCAssetCategoriesHelper.CATEGORIES_WITHOUT_IMAGE)
                    databaseMode.set("full")
                }
            }
            // Current and new mode are set equal and the install-options prompt is cleared before
            // the update check, so the launch flow does not ask again.
            if (dispatchUpdate) {
                this.newOperatingMode.set(newOperatingMode)
                currentOperatingMode.set(newOperatingMode)
                isNeedToShowInstallOptions.set(false)
                MCUpdateHelper.getInstance().checkForUpdates()
            }
        }
        val currentFragment = rootFragment
        // Status and navigation bar icon appearance come from boolean resources; nothing is
        // applied when there is no root fragment view.
        currentFragment?.view?.also { rootView ->
            val controller = ViewCompat.getWindowInsetsController(rootView)
            val appearanceLightStatusBars = resources.getBoolean(R.bool.mc_light_status_bar)
            controller?.isAppearanceLightStatusBars = appearanceLightStatusBars

            val appearanceLightAndroidNavigationBar = resources.getBoolean(R.bool.mc_light_android_navigation_bar)
            controller?.isAppearanceLightNavigationBars = appearanceLightAndroidNavigationBar
        }

        if (idleTimeoutMinutes != 0) {
            val idleTimeoutTime = FMSDate.preferenceLong("idleTimeoutTime")
            // The deadline is removed right after reading, so each deadline from onPause is
            // checked only once. For example, pausing at 10:00 with 15 minutes and resuming at
            // 10:20 logs out.
            val editor = FMSDate.getPreferences("fms_preferences").edit()
            editor.remove("idleTimeoutTime")
            editor.apply()

            if (idleTimeoutTime < System.currentTimeMillis()) {
                FMSLog.i("Logging out because the app was idle for too long")
                logOut(true)
            }
        } else if (maxSessionDurationMinutes != 0) {
            val maxSessionTime = FMSDate.preferenceLong("maxSessionTime")
            if (maxSessionTime < System.currentTimeMillis()) {
                FMSLog.i("Logging out because we reached the maximum session duration.")
                // Pushing maxSessionTime to 1 January 2100 before logging out keeps the next
                // resume from logging out again straight away.
                if (FMSDate.distantFuture == null) {
                    val calendar = GregorianCalendar()
                    calendar[Calendar.YEAR] = 2100
                    calendar[Calendar.MONTH] = Calendar.JANUARY
                    calendar[Calendar.DAY_OF_MONTH] = 1
                    FMSDate.distantFuture = calendar.time
                }
                FMSDate.setPreferenceLong("maxSessionTime", FMSDate.distantFuture.time)
                logOut(true)
            }
        }

        FMSLog.i("-MCMainActivity:onResume")
    }

    override fun onSaveInstanceState(aSavedInstanceState: Bundle) {
        FMSLog.i("+MCMainActivity:onSaveInstanceState")
        super.onSaveInstanceState(aSavedInstanceState)

        // A controller is created if missing so its identifier can be saved with launchState for
        // onCreate to restore.
        if (navigationController == null) {
            navigationController = FMSNavigationController()
        }
        aSavedInstanceState.putString(MC_MAIN_ACTIVITY_NAVIGATION_CONTROLLER_KEY, navigationController!!.fragmentIdentifier)
        aSavedInstanceState.putInt(MC_MAIN_ACTIVITY_LAUNCH_STATE_KEY, launchState)
        FMSLog.i("-MCMainActivity:onSaveInstanceState")
    }

    public override fun onStart() {
        FMSLog.i("+MCMainActivity:onStart")
        super.onStart()

        val application = MCApplication.getInstance()

        // The crash alert offers OK and feedback, and the flag is cleared so it shows only once
        // per crash.
        if (application.applicationDidCrash) {
            val lAlertController = FMSAlertController(this, R.string.mc_app_crashed_title, R.string.mc_app_crashed_message, FMSAlertControllerStyle.FMSAlertControllerStyleAlert)
            val lActions = lAlertController.actions
            val lAlertActionClose = FMSAlertAction(R.string.fms_ok, FMSAlertActionStyle.FMSAlertActionStyleCancel, null)
            lActions.add(lAlertActionClose)
            val lAlertActionFeedback = FMSAlertAction(R.string.mc_app_crashed_feedback, FMSAlertActionStyle.FMSAlertActionStyleDefault, `DMXSettingsFragment$3$$ExternalSyntheticLambda0`(this, 1))
            lActions.add(lAlertActionFeedback)
            lAlertController.show()
            application.applicationDidCrash = false
        }

        if (screenSizeInInches < 7.0) {
            // Screens smaller than 7" stay in portrait mode.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        // Records the current night bits that onConfigurationChanged compares against.
        application.systemDarkMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

        if (activityIndicator == null) {
            activityIndicator = DeviceInfo(this as Activity)
        }
        val url = intent.data
        FMSLog.i("MCMainActivity:onStart(" + (if (url != null) (url.toString() + ")") else ")"))

        if (firstStart) {
            FMSLog.i("MCMainActivity.onStart(): firstStart")
            firstStart = false

            // Runs one logout without restart the first time the flag is missing, then sets the
            // flag so it never repeats for these preferences.
            if (!FMSDate.getPreferences("fms_preferences").getBoolean("hasRunWithSecureAuthRemoval", false)) {
                logOut(false)
                FMSDate.setPreferenceBoolean("fms_preferences", "hasRunWithSecureAuthRemoval", true)
            }

            var currentOperatingMode = LogUtils.operatingModeWithOrdinal(this.currentOperatingMode.get())
            FMSLog.i("MCMainActivity.onStart(): currentOperatingMode is " + LogUtils.modeToString(
                currentOperatingMode))
            // Migrates the older settings when the mode is unknown. An empty DatabaseMode with
            // categories 0 gives "" and stays 0; with other categories it counts as "full". "full"
            // becomes 3 with ALL_CATEGORIES and 2 otherwise, "lite" becomes 1, and only a non-zero
            // result is stored.
            if (currentOperatingMode == 0) {
                val lDatabaseMode = this.databaseMode.get_2()
                val lLocalAssetCategories = localAssetCategories.get()

                val lMigrateOldModeToNewMode =
                    if (lDatabaseMode.isNullOrEmpty()) {
                        if (lLocalAssetCategories == 0) "" else "full"
                    } else {
                        lDatabaseMode
                    }

                if (lMigrateOldModeToNewMode == "lite") {
                    FMSLog.i("MCMainActivity.onStart(): setting operatingMode to MINIMAL")
                    currentOperatingMode = 1
                } else if (lMigrateOldModeToNewMode == "full") {
                    if (lLocalAssetCategories == MCAssetCategoriesHelper.ALL_CATEGORIES) {
                        FMSLog.i("MCMainActivity.onStart(): setting operatingMode to COMPLETE")
                        currentOperatingMode = 3
                    } else {
                        FMSLog.i("MCMainActivity.onStart(): setting operatingMode to PARTIAL")
                        currentOperatingMode = 2
                    }
                }
                if (currentOperatingMode != 0) {
                    this.currentOperatingMode.set(currentOperatingMode)
                }
            }

            val newOperatingMode = LogUtils.operatingModeWithOrdinal(this.newOperatingMode.get())
            FMSLog.i("MCMainActivity.onStart(): newOperatingMode is " + LogUtils.modeToString(newOperatingMode))
            // An unknown new mode defaults to the current one, so an upgraded install does not
            // stop at install options.
            if (newOperatingMode == 0) {
                this.newOperatingMode.set(this.currentOperatingMode.get())
            }

            // The splash fragment is set only for a fresh launch state; a restored state keeps its
            // fragments.
            if (launchState == 0) {
                setRootFragment(MCSplashFragment())
            }

            if (!updateDataDone.get()) {
                // Offline on first run shows close and retry actions instead of starting the
                // install.
                if (!FMSUtils.isOnline()) {
                    FMSLog.i("MCMainActivity.onStart(): can't do initial install because we're offline")
                    val lAlertController = FMSAlertController(this, R.string.mc_initial_install_offline_title, R.string.mc_initial_install_offline_message, FMSAlertControllerStyle.FMSAlertControllerStyleAlert)
                    val lActions = lAlertController.actions
                    val lAlertActionCancel = FMSAlertAction(R.string.fms_close, FMSAlertActionStyle.FMSAlertActionStyleCancel, `DMXSettingsFragment$3$$ExternalSyntheticLambda0`(this, 2))
                    lActions.add(lAlertActionCancel)
                    val lAlertActionRetry = FMSAlertAction(R.string.fms_retry, FMSAlertActionStyle.FMSAlertActionStyleDefault, `DMXSettingsFragment$3$$ExternalSyntheticLambda0`(this, 3))
                    lActions.add(lAlertActionRetry)
                    lAlertController.show()
                } else {
                    FMSLog.i("MCMainActivity.onStart(): starting initial install")
                    MCUpdateHelper.getInstance().startInitialInstall()
                }
            }
        }

        if (url != null) {
            FMSLog.i("MCMainActivity.tryAuthStart()")

            // With URL data and the stored flag set (logOut sets it for guest accounts), the
            // authentication fragment opens with the session-expired alert.
            if ((accountHelper.domain as DeviceInfo).get()) {
                FMSLog.i("MCMainActivity.tryAuthStart(): Starting login fragment because we were logged out of a guest account")
                startAuthenticationFragment(true)
            }
        }

        FMSLog.i("-MCMainActivity:onStart")
    }

    public override fun onStop() {
        FMSLog.i("+MCMainActivity:onStop")
        super.onStop()
        // Every stop triggers the automatic update check.
        MCUpdateHelper.getInstance().checkForUpdatesAutomatically()
        FMSLog.i("-MCMainActivity:onStop")
    }

    fun openDocumentWithAnchorTitleAndSearchTerm(id: MCDocumentId, anchorName: String?, title: String?, searchTerm: String?) {
        openDocumentWithArgsInNavigationController(id, buildOpenDocumentArgs(id, anchorName, title, searchTerm), navigationController)
    }

    fun openImageCarousel(theProductIds: ArrayList<out Parcelable>?, startingCarouselImageId: MCDocumentId) {
        val args = buildOpenDocumentArgs(startingCarouselImageId, null, null, null)
        // The carousel ids are added on top of the standard document arguments for the starting
        // image.
        args.putParcelableArrayList("MCDocumentFragment.carouselDocumentIds", theProductIds)
        openDocumentWithArgsInNavigationController(startingCarouselImageId, args, navigationController)
    }

    fun openDocumentWithArgsInNavigationController(id: MCDocumentId, args: Bundle, navigationController: FMSNavigationController?) {
        val explicitlyHiddenCategories = MCApplication.getInstance().categoryExclusions
        // Excluded categories return before tracking and navigation, so nothing opens.
        if (explicitlyHiddenCategories.contains(id.moblId())) {
            return
        }
        val cAuth0 = accountHelper
        val cAuth0ServerConfiguration = (cAuth0.networkingClient as MenuHostHelper).get_2()
        // Feedback tracking is skipped for guest access connections.
        if (!cAuth0ServerConfiguration.equals("guest_access", ignoreCase = true)) {
            val trackerFolder = Uri.fromFile(File(MCApplication.getInstance().filesDir, "Documents"))
            val trackerFile = Uri.withAppendedPath(Uri.withAppendedPath(trackerFolder, "PromptsData"), "Default")
            val lPrefKeyLastTrackMS0 = "fmsfeedback-last-track-ms-0"
            val lPrefKeyLastTrackMS1 = "fmsfeedback-last-track-ms-1"

            // Can track in this interval?
            val lLastTrackMS0 = FMSDate.preferenceLong(lPrefKeyLastTrackMS0)
            val lLastTrackMS1 = FMSDate.preferenceLong(lPrefKeyLastTrackMS1)
            val lNow = System.currentTimeMillis()
            val lTwoHoursMS: Long = 2 * 60 * 60 * 1000
            // Two timestamp slots rate-limit tracking: it runs only when one slot is over two
            // hours old, and the older slot is then overwritten, so there are at most two runs per
            // two hours. With slots at 9:00 and 10:30, a call at 11:30 tracks and the 9:00 slot
            // becomes 11:30; a call at 11:45 does not track.
            if (lLastTrackMS0 < lNow - lTwoHoursMS || lLastTrackMS1 < lNow - lTwoHoursMS) {
                if (lLastTrackMS0 < lLastTrackMS1) {
                    FMSDate.setPreferenceLong(lPrefKeyLastTrackMS0, lNow)
                } else {
                    FMSDate.setPreferenceLong(lPrefKeyLastTrackMS1, lNow)
                }

                // Perform tracking.
                val lTracker = FMSFeedbackPromptTracker.feedbackPromptTrackerWithURL(trackerFile)
                val lNowDate = Date()
                var lLastOpenOneMonth = false
                var lLastOpenOneYear = false
                if (null != lTracker.lastOpen) {
                    // A month is counted as 30 days (2,592,000,000 ms) and a year as 365 days;
                    // with no last open date both flags stay false.
                    lLastOpenOneMonth = lNowDate.time - lTracker.lastOpen.time >= 30 * 24 * 60 * 60 * 1000L
                    lLastOpenOneYear = lNowDate.time - lTracker.lastOpen.time >= 365 * 24 * 60 * 60 * 1000L
                }
                lTracker.trackingCount = lTracker.trackingCount + 1
                lTracker.serialize()
                val lInitialThreshhold = MCApplication.getInstance().resources.getInteger(R.integer.fms_feedback_tracker_initial_threshold)
                val lRemindLaterThreshhold = MCApplication.getInstance().resources.getInteger(R.integer.fms_feedback_tracker_remind_later_threshold)
                val lRemindLaterResetThreshhold = MCApplication.getInstance().resources.getInteger(R.integer.fms_feedback_tracker_remind_later_reset_threshold)
                val lProceed: Boolean
                // Option 0 proceeds once the count reaches the initial threshold. Option 4
                // proceeds only when the reminders are below the reset threshold, the count has
                // reached the remind threshold and the last open was at least a month ago. It
                // resets to the initial state once the reset threshold is hit and a year has
                // passed. Other options never proceed but reset after a year.
                when (lTracker.lastOption) {
                    0 -> {
                        lProceed = lTracker.trackingCount >= lInitialThreshhold
                    }

                    4 -> {
                        if (lTracker.remindLaterCount >= lRemindLaterResetThreshhold || lTracker.trackingCount < lRemindLaterThreshhold || !lLastOpenOneMonth) {
                            if (lTracker.remindLaterCount >= lRemindLaterResetThreshhold && lLastOpenOneYear) {
                                // Reset the tracker.
                                lTracker.lastOpen = null
                                lTracker.trackingCount = 1
                                lTracker.remindLaterCount = 0
                                lTracker.lastOption = 0
                                lTracker.serialize()
                            }
                            lProceed = false
                        } else {
                            // It's time to remind the user again.
                            lProceed = true
                        }
                    }

                    else -> {
                        if (lLastOpenOneYear) {
                            // Reset the tracker.
                            lTracker.lastOpen = null
                            lTracker.trackingCount = 1
                            lTracker.remindLaterCount = 0
                            lTracker.lastOption = 0
                            lTracker.serialize()
                        }
                        lProceed = false
                    }
                }
                if (lProceed) {
                    try {
                        // Show the prompt.
                        val lHandler = Handler()
                        // The prompt is posted 300 ms later through a Handler bound to the current
                        // thread's looper.
                        lHandler.postDelayed(`Scopes$$ExternalSyntheticLambda0`(3, this, trackerFile), 300)
                    } catch (lException: Exception) {
                        lException.printStackTrace()
                    }
                }
            }
        }
        val breadcrumb = Breadcrumb()
        breadcrumb.level = SentryLevel.INFO
        breadcrumb.category = "topic"
        breadcrumb.message = "Opened Topic ${args.getString("title")}."
        Sentry.getCurrentScopes().addBreadcrumb(breadcrumb)
        // Type 1 ids open an article fragment; every other type opens a document fragment.
        navigationController!!.push(if (id.type == 1) MCBaseFragment.newInstance(MCArticleFragment::class.java, "", args) else MCBaseFragment.newInstance(MCDocumentFragment::class.java, "", args), true)
    }

    fun showSearchFragment(aShowAnimation: Boolean) {
        // Posts to the UI thread, so callers on background threads can use it.
        runOnUiThread(`JankStatsApi24Impl$$ExternalSyntheticLambda0`(this, aShowAnimation, 2))
    }

    fun showWebBrowser(mobileDocURI: Uri) {
        val customTabsBuilder = WheelScroller()
        customTabsBuilder.setToolbarColor(resources.getColor(R.color.fmsBarColor))
        // Opens the URI through the builder's launchUrl with the toolbar tinted to the app's bar
        // color.
        customTabsBuilder.build().launchUrl(this, mobileDocURI)
    }

    fun startAuthenticationFragment(showSessionExpiredAlert: Boolean) {
        val lNavigationDrawerFragmentArguments = Bundle()
        if (showSessionExpiredAlert) {
            lNavigationDrawerFragmentArguments.putBoolean("login_session_was_expired", true)
        }
        val currentFragment = rootFragment
        // The root fragment is replaced unless an MCAuthenticationFragment is already root; the
        // session-expired flag travels in the fragment arguments.
        if (currentFragment !is MCAuthenticationFragment) {
            val authenticationFragment = SYVIREXAuthenticationFragment()
            authenticationFragment.setArguments(lNavigationDrawerFragmentArguments)
            setRootFragment(authenticationFragment)
        } else {
            FMSLog.i("Not showing the auth fragment because it's already showing.")
        }
    }

    fun updateLaunchState() {
        FMSLog.i(
            "MCMainActivity.updateLaunchState(): Current state is " +
                when (launchState) {
                    0 -> "SPLASH"
                    1 -> "TOS"
                    2 -> "LOGIN"
                    3 -> "INSTALL_OPTIONS"
                    4 -> "INSTALL_PROGRESS"
                    else -> "MAIN"
                }
        )
        // Each state runs its own step and then falls through to the steps of the following states.
        val startState = launchState
        // States outside 0..4, including the main state 5, return without changes.
        if (startState < 0 || startState > 4) {
            return
        }
        // States 0 and 1 move straight to 2. With a stored token, a valid session is refreshed
        // unless offline mode is on or the device is offline. Without valid credentials and with
        // an expired account, the failure is logged and the flow stops in LOGIN.
        if (startState <= 1) {
            if (startState == 0) {
                launchState = 1
            }
            launchState = 2
            val lAuth0 = accountHelper
            val lAuth0RefreshToken = (lAuth0.domainUrl as MenuHostHelper).get_2()
            if (!TextUtils.isEmpty(lAuth0RefreshToken)) {
                val lAuth0Context = MiddlewareRunner.getInstance().getAuth0()
                val lAuth0Object = Auth0.getInstance(lAuth0Context.clientId as String, lAuth0Context.domain as String)
                val harambeApiClient = MetadataRepo(lAuth0Object)
                val auth0Deprecated = Auth0(harambeApiClient, this, Store(this@MCMainActivity))
                if (auth0Deprecated.hasValidCredentials(60L)) {
                    if ((Builder.getInstance().mSchedulers as DeviceInfo).get()) {
                        FMSLog.i("Not attempting to refresh the token because we are in offline mode.")
                    } else if (FMSUtils.isOnline()) {
                        SessionStartHint.getInstance()
                        HeaderReader.addEntry("refresh-auth0-creds-from-manager-a", LinkedHashMap<String, String>())
                        val refreshToken = DMPJWT(lAuth0RefreshToken)
                        getCredentials(auth0Deprecated, RefreshCallback(this, lAuth0RefreshToken, 1), refreshToken.currentProfId)
                    } else {
                        FMSLog.i("Not attempting to refresh the token because we appear to be offline.")
                    }
                } else if (lAuth0.isAccountExpired()) {
                    logMobileAuthenticationFailedEvent(lAuth0RefreshToken, "We had no valid credentials, and the account is expired", "refresh")
                    return
                }
            } else {
                // With no stored token, a pending token login or an expired account stops the
                // flow. The expired case logs out and posts the authentication notification.
                if (isAttemptingTokenAuth) {
                    FMSLog.i("Not calling startAuthenticationFragment because we are attempting a token login.")
                    return
                }
                if (lAuth0.isAccountExpired()) {
                    FMSLog.i("calling startAuthenticationFragment because we had no access token and the account is expired.")
                    logOut(false)
                    MenuHostHelper.getInstance().postNotification(Notification())
                    return
                }
            }
        }
        // Enters state 3 and, when the new mode is unknown or the flag asks for it, posts the
        // install options action and stops there.
        if (startState <= 2) {
            launchState = 3
            var shortCircuitInstall = false
            if (LogUtils.operatingModeWithOrdinal(newOperatingMode.get()) == 0) {
                FMSLog.i("Starting install options fragment because we have an unknown operating mode.")
                shortCircuitInstall = true
            }
            if (isNeedToShowInstallOptions.get()) {
                FMSLog.i("Starting install options fragment because the flag told us to.")
                shortCircuitInstall = true
            }
            if (shortCircuitInstall) {
                runOnUiThread(NotificationAction(this, 0))
                return
            }
        }
        if (startState <= 3) {
            // While the initial install is unfinished, launchState stays at 3 and the progress
            // action is posted, so a later call resumes from this step.
            if (!updateDataDone.get()) {
                FMSLog.i("Starting install progress fragment because we haven't completed the update yet.")
                MCUpdateHelper.getInstance().startInitialInstall()
                runOnUiThread(NotificationAction(this, 4))
                return
            }
            launchState = 4
        }
        // From state 0 with a valid token, a known mode, the flag off and the install done, the
        // flow ends here at 5 with action 5 posted.
        launchState = 5
        runOnUiThread(NotificationAction(this, 5))
    }

    fun auth0WebAuth(prompt: String, requestBodyArgs: HashMap<String, Any?>) {
        // Offline calls return silently, before the activity indicator is shown.
        if (!FMSUtils.isOnline()) {
            return
        }
        FMSLog.i("MCMainActivity.auth0WebAuth")
        val application = MCApplication.getInstance()
        activityIndicator!!.show()
        val auth0LockContext = MiddlewareRunner.getInstance().getAuth0()
        if (auth0 == null) {
            auth0 = Auth0.getInstance(auth0LockContext.clientId as String, auth0LockContext.domain as String)
        }
        requestBodyArgs["prompt"] = prompt
        // Any prompt other than "login" is recorded as a location switch.
        val auth_type = if (prompt == "login") {
            "login"
        } else {
            "location-switch"
        }
        val auth0Deprecated = Auth0(MetadataRepo(auth0), this, Store(this))
        val scheme = getString(R.string.auth0_scheme)
        val account = auth0!!

        val authParameters = LinkedHashMap<String, String>()
        val authHeaders = LinkedHashMap<String, String>()
        var customTabsOptions = CustomTabsOptions(false, 0, BrowserPicker(), null, 0, 0, 0, 0, 0, false, false, false)
        val lowerCaseScheme = scheme.lowercase(Locale.ROOT)
        // A scheme with upper case letters only produces a warning; the flow continues with the
        // scheme as given.
        if (scheme != lowerCaseScheme) {
            Log.w(WebAuthProvider.TAG,
                "Please provide the scheme in lowercase and make sure it's the same configured in the intent filter. Android expects the scheme to be lowercase.")
        }
        // Null values are dropped and the rest are stored as strings; scope and audience from the
        // context then overwrite any caller values.
        for ((key, value) in requestBodyArgs) {
            if (value != null) {
                authParameters[key] = value.toString()
            }
        }
        authParameters["scope"] = auth0LockContext.networkingClient as String
        authParameters["audience"] = auth0LockContext.auth0UserAgent as String
        val ephemeralSessions = auth0EphemeralSessions
        val authCallback = AuthCallback(
            onActivity = this,
            refreshToken = (accountHelper.domainUrl as MenuHostHelper).get_2(),
            authType = auth_type,
            application = application,
            auth0Deprecated = auth0Deprecated
        )
        // Pending login and logout results and the previous manager are cleared before a new flow
        // starts.
        WebAuthProvider.pendingLoginResult.set(null)
        WebAuthProvider.pendingLogoutResult.set(null)
        val callback = LifecycleAwareCallback(authCallback, this, `CombinedContext$$ExternalSyntheticLambda0`(1))
        WebAuthProvider.managerInstance = null
        // Without a compatible browser, the failure goes through the lifecycle-aware callback and
        // no authorize intent is sent.
        if (customTabsOptions.getPreferredPackage(packageManager) == null) {
            callback.onFailure(AuthenticationException("a0.browser_not_available",
                "No compatible Browser application is installed."))
            return
        }
        // The copy keeps every option and only sets the ephemeral session argument to true.
        if (ephemeralSessions) {
            customTabsOptions = CustomTabsOptions(customTabsOptions.showTitle, customTabsOptions.toolbarColor,
                customTabsOptions.browserPicker, customTabsOptions.disabledCustomTabsPackages,
                customTabsOptions.initialHeight, customTabsOptions.activityHeightResizeBehavior,
                customTabsOptions.toolbarCornerRadius, customTabsOptions.initialWidth,
                customTabsOptions.sideSheetBreakpoint, customTabsOptions.backgroundInteractionEnabled, true,
                customTabsOptions.authTab)
        }
        val manager = OAuthManager(account, callback, authParameters, customTabsOptions, null)
        val managerHeaders = manager.headers
        managerHeaders.putAll(authHeaders)
        manager.pkce = null
        val apiClient = manager.apiClient
        // The id token issuer is set to the API client's domain URL.
        manager.idTokenVerificationIssuer = if (TextUtils.isEmpty(null)) ((apiClient.mMetadataList as Auth0).domainUrl as HttpUrl).url else null
        WebAuthProvider.managerInstance = manager

        // Build the callback URI from the domain and the package name.
        val packageName = applicationContext.packageName
        val domainUrl = account.domainUrl as HttpUrl
        val domain = domainUrl.url
        val redirectUri: String?
        if (!URLUtil.isValidUrl(domain)) {
            Log.e("CallbackHelper",
                "The Domain is invalid and the Callback URI will not be set. You used: $domain")
            redirectUri = null
        } else {
            val callbackUri = Uri.parse(domain).buildUpon().scheme(scheme).appendPath("android").appendPath(packageName)
                .appendPath("callback").build()
            Log.v("CallbackHelper", "The Callback URI is: $callbackUri")
            redirectUri = callbackUri.toString()
        }
        val callbackUri = redirectUri!!
        val managerParameters = manager.parameters
        // An existing scope goes through includeRequiredScope; without one, "openid profile email"
        // is used.
        managerParameters["scope"] =
            if (managerParameters.containsKey("scope")) Objects.includeRequiredScope(managerParameters.getValue("scope") as String)
            else "openid profile email"
        // The PKCE object is built from the API client, redirect URI and headers; its value
        // becomes the S256 code challenge.
        if (manager.pkce == null) {
            manager.pkce = PropagationContext(apiClient, callbackUri, managerHeaders)
        }
        val pkce = manager.pkce!!
        managerParameters["code_challenge"] = pkce.sampled as String
        managerParameters["code_challenge_method"] = "S256"
        Log.v("OAuthManager", "Using PKCE authentication flow")
        managerParameters["auth0Client"] = (account.auth0UserAgent as BaggageHeader).value
        managerParameters["client_id"] = account.clientId as String
        managerParameters["redirect_uri"] = callbackUri
        // Caller-supplied state and nonce are kept. Otherwise each is 32 random bytes in URL-safe
        // Base64 with no padding or line wrap, which is 43 characters.
        var state = managerParameters["state"] as String?
        if (state == null) {
            val random = SecureRandom()
            val bytes = ByteArray(32)
            random.nextBytes(bytes)
            state = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
        var nonce = managerParameters["nonce"] as String?
        if (nonce == null) {
            val random = SecureRandom()
            val bytes = ByteArray(32)
            random.nextBytes(bytes)
            nonce = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
        managerParameters["state"] = state
        managerParameters["nonce"] = nonce
        val authorizeUrlBuilder = domainUrl.newBuilder()
        // The authorize URI is the domain URL with the authorize segment, plus every manager
        // parameter as a query parameter.
        authorizeUrlBuilder.push("authorize", 0, 9, false, true)
        val authorizeUriBuilder = Uri.parse(authorizeUrlBuilder.build_2().url).buildUpon()
        for ((key, value) in managerParameters) {
            authorizeUriBuilder.appendQueryParameter(key as String, value as String)
        }
        val authorizeUri = authorizeUriBuilder.build()
        Log.d("OAuthManager", "Using the following Authorize URI: $authorizeUri")
        manager.requestCode = 110
        val ctOptions = manager.ctOptions
        // The authentication activity receives the authorize URI and the custom tabs options, with
        // the trusted web activity launch turned off.
        val authIntent = Intent(this, AuthenticationActivity::class.java)
        authIntent.putExtra("com.auth0.android.EXTRA_AUTHORIZE_URI", authorizeUri)
        authIntent.putExtra("com.auth0.android.EXTRA_LAUNCH_AS_TWA", false)
        authIntent.putExtra("com.auth0.android.EXTRA_CT_OPTIONS", ctOptions)
        authIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(authIntent)
    }

    fun logOut(inNeedRestart: Boolean) {
        val auth0LockContext = MiddlewareRunner.getInstance().getAuth0()
        val auth0 = Auth0.getInstance(auth0LockContext.clientId as String, auth0LockContext.domain as String)

        // Clear the stored Auth0 credentials.
        val networkingClient = auth0.networkingClient as DefaultClient
        val gson = GsonProvider.gson
        val mapAdapter = GsonAdapter(gson, `GsonAdapter$Companion$forMap$1`())
        val errorAdapter = MiddlewareRunner(mapAdapter)
        val authenticationApiClient = MenuHostHelper(networkingClient, errorAdapter)
        val clientInfo = (auth0.auth0UserAgent as BaggageHeader).value
        @Suppress("UNCHECKED_CAST")
        (authenticationApiClient.mProviderToLifecycleContainers as LinkedHashMap<String, String>)["Auth0-Client"] = clientInfo
        val storage = Store(this)
        CryptoUtil(this, storage)
        val credentialsExpiresAt = AtomicLong(-1L)
        // The credential store's preferences are cleared completely and the cached expiry is reset
        // to -1.
        storage.store.edit().clear().apply()
        credentialsExpiresAt.set(-1L)
        Log.d("SecureCredentialsManager", "Credentials were just removed from the storage")

        // Clear the account data.
        val accountHelper = accountHelper
        // A guest connection sets the flag that onStart checks, before the connection type is
        // deleted below.
        if ((accountHelper.networkingClient as MenuHostHelper).get_2().equals("guest_access", ignoreCase = true)) {
            (accountHelper.domain as DeviceInfo).set(true)
        }
        // Removes one key from its shared preferences, then deletes the connection type, the
        // executor entry, the token and the fallback id token.
        val storedPreference = accountHelper.clientId as LongHashMap.Entry<*>
        (storedPreference.value as SharedPreferences).edit().remove(storedPreference.next as String).apply()
        (accountHelper.networkingClient as MenuHostHelper).delete()
        (accountHelper.executor as MenuHostHelper).delete()
        (accountHelper.domainUrl as MenuHostHelper).delete()
        (accountHelper.auth0UserAgent as MenuHostHelper).delete()
        MCApplication.getInstance().accountNameDidChange()
        // Without a restart, the caller continues the flow itself, as updateLaunchState and
        // onStart do.
        if (inNeedRestart) {
            restartActivity()
        }
    }

    fun restartActivity() {
        // Clearing the intent data keeps the relaunched activity from handling the same URL again.
        // The finish and start are done with no animation and zero transitions, so the swap is not
        // animated.
        launchState = 2
        navigationController = null
        val intent = intent
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        intent.data = null
        finish()
        overridePendingTransition(0, 0)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    companion object {
        /**
         * Same value as the final state set by updateLaunchState.
         */
        private const val MC_FULLY_VISIBLE_APP_STATE = 5

        private const val MC_MAIN_ACTIVITY_NAVIGATION_CONTROLLER_KEY = "MCMainActivity.navigationController"
        private const val MC_MAIN_ACTIVITY_LAUNCH_STATE_KEY = "MCMainActivity.launchState"

        @JvmStatic
        fun buildOpenDocumentArgs(id: MCDocumentId, anchorName: String?, title: String?, searchTerm: String?): Bundle {
            val openDocumentArgs = Bundle()
            // docId, contentId and moblId are always present; anchorName, title and searchTerm
            // appear only when non-null, so readers must treat missing keys as absent.
            openDocumentArgs.putInt("docId", id.packedId())
            openDocumentArgs.putString("contentId", id.contentId)
            openDocumentArgs.putString("moblId", id.moblId())
            if (anchorName != null) {
                openDocumentArgs.putString("anchorName", anchorName)
            }
            if (title != null) {
                openDocumentArgs.putString("title", title)
            }
            if (searchTerm != null) {
                openDocumentArgs.putString("searchTerm", searchTerm)
            }
            return openDocumentArgs
        }

        @JvmStatic
        fun getCredentials(
            auth0: Auth0,
            callback: Callback<Credentials, CredentialsManagerException>,
            profId: String?
        ) {
            val myProps = HashMap<String, String>()
            // The profile id is forwarded as the "eis-currentProfId" extra; without one, the map
            // stays empty.
            if (profId != null) {
                myProps["eis-currentProfId"] = profId
            }
            // Missing credentials fail at once on the calling thread; otherwise the work runs on
            // the account's executor, so the callback may arrive on another thread.
            if (!auth0.hasValidCredentials(0L)) {
                callback.onFailure(CredentialsManagerException.NO_CREDENTIALS)
                return
            }
            (auth0.executor as ExecutorService).execute(
                `SecureCredentialsManager$$ExternalSyntheticLambda0`(
                    auth0,
                    callback,
                    0,
                    true,
                    myProps
                )
            )
        }

        @JvmStatic
        fun logMobileAuthenticationFailedEvent(refreshToken: String?, reason: String?, authType: String?) {

            val refreshDMPToken = DMPJWT(refreshToken)
            val attrs = HashMap<String, String?>()
            // The duration is whole minutes after expiry, cut toward zero. A token that expired 10
            // minutes ago gives (600,000 + 30,000) / 60,000 = 10; one with 5 minutes left gives
            // -270,000 ms, which is -4.
            if (refreshDMPToken.isValidToken) {
                val timeUntilExp = System.currentTimeMillis() + 30000 - refreshDMPToken.expiresAt.time // include +30 second tolerance. So it's a negative number when it's still valid and a positive number when it's expired.
                attrs["duration"] = (timeUntilExp / 1000 / 60).toString()
            }
            attrs["reason"] = reason
            attrs["type"] = authType
            SessionStartHint.getInstance()
            HeaderReader.addEntry("mobile-auth-failed", attrs)
        }

        @JvmStatic
        fun logMobileAuthenticationSucceededEvent(prevToken: String?, idToken: String?, accessToken: String?, authType: String?) {

            val idDMPToken = DMPJWT(idToken)
            val accessDMPToken = DMPJWT(accessToken)
            val attrs = HashMap<String, String?>()
            // A duration is added only for a non-empty, valid previous token, worked out the same
            // way as in the failure event.
            if (!TextUtils.isEmpty(prevToken)) {
                val prevDMPToken = DMPJWT(prevToken)
                if (prevDMPToken.isValidToken) {
                    val timeUntilExp = System.currentTimeMillis() + 30000 - prevDMPToken.expiresAt.time // include +30 second tolerance. So it's a negative number when it's still valid and a positive number when it's expired.
                    attrs["duration"] = (timeUntilExp / 1000 / 60).toString()
                }
            }
            if (idDMPToken.isValidToken) {
                val auth_method_primary = idDMPToken.authMethodPrimary
                val auth_method_secondary = idDMPToken.authMethodSecondary
                var cust_id: String?
                var group_id: String?
                val selectedProfile = idDMPToken.selectedProfile
                var profile_id: String?
                cust_id = "[no profile]"
                group_id = "[no profile]"
                profile_id = "[no profile]"
                if (null != selectedProfile) {
                    cust_id = selectedProfile["custId"].asString
                    group_id = selectedProfile["groupId"].asString
                    profile_id = selectedProfile["profileId"].asString
                }
                attrs["auth_method_primary"] = auth_method_primary
                attrs["auth_method_secondary"] = auth_method_secondary
                attrs["cust_id"] = cust_id
                attrs["group_id"] = group_id
                attrs["profile_id"] = profile_id
            }
            if (accessDMPToken.isValidToken) {
                attrs["user_id"] = accessDMPToken.userId
            }
            // The "idtoken" attribute holds the access token's validity as "true" or "false".
            attrs["idtoken"] = accessDMPToken.isValidToken.toString()
            attrs["type"] = authType
            SessionStartHint.getInstance()
            HeaderReader.addEntry("mobile-auth-succeeded", attrs)
        }
    }
}
