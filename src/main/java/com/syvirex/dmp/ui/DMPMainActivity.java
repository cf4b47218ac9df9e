/*
 * Runs the app's single main screen. It picks the root fragment as launch moves through splash,
 * login, install options, install progress and the home navigation stack. It also keeps account
 * sessions alive through Auth0 credential refreshes, a network login, an MDX token refresh and
 * enterprise tokens delivered as managed app restrictions. updateLaunchState is the central state
 * machine: the launchState field records where a pass stopped, and callbacks, alerts and login
 * screens call it again to continue from there. Update errors and requests to show the login
 * screen arrive as notifications through an observer registered in onCreate. Most other public
 * methods push or present content, such as documents, calculators, search, feedback and voice
 * search, onto a navigation controller that is created lazily and matched by identifier after
 * recreation.
 */
package com.syvirex.dmp.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.auth0.android.authentication.storage.SecureCredentialsManager;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.callback.Callback;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;
import com.syvirex.dmp.DMPApigeeNetworkLoginFailureCallback;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPConfig;
import com.syvirex.dmp.DMPJWT;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.DMPValidateLoginTokenResponseListener;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DHACustomSkill;
import com.syvirex.dmp.data.DMPCustomDocument;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.fragments.device.DeviceInfo;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.data.pref.DMPStringPreference;
import com.syvirex.dmp.net.DMPProtocol;
import com.syvirex.dmp.net.request.DMPValidateLoginTokenRequest;
import com.syvirex.dmp.net.request.RFC6749AccessTokenRequest;
import com.syvirex.dmp.net.response.DMPValidateLoginTokenResponse;
import com.syvirex.dmp.net.response.RFC6749AccessTokenResponse;
import com.syvirex.dmp.ui.fragments.ACOGAuthenticationFragment;
import com.syvirex.dmp.ui.fragments.ACOGHomeFragment;
import com.syvirex.dmp.ui.fragments.ACOGSettingsFragment;
import com.syvirex.dmp.ui.fragments.ACOGTermsOfServiceFragment;
import com.syvirex.dmp.ui.fragments.DHACustomSkillsFragment;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;
import com.syvirex.dmp.ui.fragments.DMPAuthenticationFragment;
import com.syvirex.dmp.ui.fragments.DMPBaseAuthenticationFragment;
import com.syvirex.dmp.ui.fragments.DMPBaseFragment;
import com.syvirex.dmp.ui.fragments.DMPBaseHomeFragment;
import com.syvirex.dmp.ui.fragments.DMPDocumentFragment;
import com.syvirex.dmp.ui.fragments.DMPFeedbackFragment;
import com.syvirex.dmp.ui.fragments.DMPHamburgerAcknowledgementsFragment;
import com.syvirex.dmp.ui.fragments.DMPHamburgerSettingsFragment;
import com.syvirex.dmp.ui.fragments.DMPHamburgerWebBrowser;
import com.syvirex.dmp.ui.fragments.DMPHomeFragment;
import com.syvirex.dmp.ui.fragments.DMPInitialInstallProgressFragment;
import com.syvirex.dmp.ui.fragments.DMPInstallationOptionsFragment;
import com.syvirex.dmp.ui.fragments.DMPSearchFragment;
import com.syvirex.dmp.ui.fragments.DMPSelectLocationFragment;
import com.syvirex.dmp.ui.fragments.DMPSplashFragment;
import com.syvirex.dmp.ui.fragments.DMPUpdateStatusFragment;
import com.syvirex.dmp.ui.fragments.DMXWatsonFragment;
import com.syvirex.dmp.updates.DMPUpdateHelper;
import com.syvirex.dmp.updates.UpdateEvents;
import com.syvirex.dmp.updates.model.categories.AssetCategoriesHelper;
import com.syvirex.dmp.utils.AlertDialogHelper;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.syvirex.dmp.utils.network.DMPFeedbackDetails;
import com.syvirex.dmp.utils.network.InsufficientStorageException;
import com.syvirex.dmp.utils.network.NoConnectionException;
import com.syvirex.dmp.utils.network.ResourceDownloadException;
import com.zalnolin.acog.ACOGMember;
import com.zalnolin.acog.eddcalculator.fragment.EDDAboutFragment;
import com.zalnolin.acog.eddcalculator.fragment.EDDHomeFragment;
import com.zalnolin.acog.indicateddeliveries.calculators.IDResultItem;
import com.zalnolin.acog.indicateddeliveries.conditions.IDConditionsManager;
import com.zalnolin.acog.indicateddeliveries.fragment.IDAboutFragment;
import com.zalnolin.acog.indicateddeliveries.fragment.IDCalculatorFragment;
import com.zalnolin.acog.indicateddeliveries.fragment.IDConditionsFragment;
import com.zalnolin.acog.indicateddeliveries.fragment.IDResultFragment;
import com.zalnolin.acog.indicateddeliveries.utils.UIUtility;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSFeedbackPromptTracker;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;
import com.zalnolin.fmslib.net.FMSRestClient;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackAttachment;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackSessionController;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSFragmentActivity;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSPromptForFeedbackActivity;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowser;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowserActivity;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMPMainActivity extends FMSFragmentActivity {
    /**
     * Request code checked in onActivityResult for results from the web activity.
     */
    public static int WEBACTIVITY_REQEST = 11101;
    /**
     * Request code checked in onActivityResult for results from the login activity.
     */
    public static int LOGIN_ACTIVITY_REQUEST = 10101;
    /**
     * Passed to requestPermissions when voice search lacks the microphone permission.
     */
    public static final int RECORD_AUDIO_REQUEST_CODE = 1234;

    /**
     * Drawer holding the hamburger menu. onCreate locks it closed so edge swipes cannot open it,
     * and showDMPMenu and hideMenu open and close it in code on the drawerGravity edge.
     */
    DrawerLayout drawerLayout;
    final int drawerGravity = Gravity.LEFT;
    
    /**
     * Cached by getWatsonFragment. profileDidChange and restartActivity clear it so the next call
     * builds a fresh instance.
     */
    private DMXWatsonFragment watsonFragment;
    /**
     * Root navigation stack whose first fragment is the home screen. getNavigationController
     * creates it lazily, the onCreate observer can replace it with a restored instance, and
     * restartActivity clears it. Methods that read this field directly, such as
     * openFirstIDFragment and showHamburgerOnBack, need it to have been created first.
     */
    private FMSNavigationController navigationController;

    /**
     * Bundle key under which onSaveInstanceState stores the navigation controller's fragment
     * identifier, read back in onCreate to recognise the restored instance.
     */
    private static final String kNavigationController = "DMPMainActivity.navigationController";

    /**
     * True until onStart has run its one-time setup. onCreate sets it false when recreating from
     * saved state, so the splash screen, operating mode repair and initial install only happen on
     * a fresh launch.
     */
    private boolean firstStart = true;
    /**
     * Handle returned by the notification center for the fragment-restored observer added in
     * onCreate.
     */
    Object fragmentRestoredObserver;
    /**
     * Handle for the DMPNotification observer. onCreate checks it for null before registering, and
     * onDestroy removes and clears it.
     */
    Object notificationObserver;

    /**
     * Spinner created once in onStart and hidden on every resume. auth0WebAuth shows it while the
     * browser login runs.
     */
    private FMSActivityIndicator activityIndicator;

    /**
     * Session-expired alert built in onResume. While it is non-null, later resumes skip the expiry
     * check, so no second alert is built on this instance.
     */
    private FMSAlertController expiryAlertController = null;

    /**
     * Last enterprise token from the app restrictions that validated successfully. It starts
     * empty, so the first resume that sees a non-empty fmstoken treats it as changed.
     */
    private String oldEnterpriseToken = "";
    /**
     * Recomputed on each resume from the disable_ce restriction, and forced true whenever an
     * fmstoken restriction is present. Read through shouldDisableCMEButton.
     */
    private boolean shouldDisableCMEButton = false;

    DMPStorageHelper storageHelper = DMPStorageHelper.getInstance();
    DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();
    AlertDialogHelper alertDialogHelper = AlertDialogHelper.getInstance();
    FMSNotificationCenter notificationCenter = FMSNotificationCenter.getInstance();
    DMPTelemetry telemetry = DMPTelemetry.getInstance();
    /**
     * Preference wrappers fetched once per activity instance. updateDataDone gates the first-run
     * error handling and the initial install. The two operating mode preferences hold ordinals,
     * and onStart and updateLaunchState read 0 as unknown. isNeedToShowInstallOptions forces the
     * install options screen. databaseMode and localAssetCategories are used to infer the mode,
     * and the storage_option restriction overwrites them.
     */
    DMPBooleanPreference updateDataDone = DMPDataModule.getInstance().provideUpdateDataDone();
    DMPBooleanPreference tosAccepted = DMPDataModule.getInstance().provideTosAcceptedPreferences();
    DMPStringPreference databaseMode = DMPDataModule.getInstance().provideDatabaseMode();
    DMPIntPreference localAssetCategories = DMPDataModule.getInstance().provideLocalAssetCategories();
    DMPIntPreference currentOperatingMode = DMPDataModule.getInstance().provideCurrentOperatingMode();
    DMPIntPreference newOperatingMode = DMPDataModule.getInstance().provideNewOperatingMode();
    DMPBooleanPreference isNeedToShowInstallOptions = DMPDataModule.getInstance().provideIsNeedToShowInstallOptions();

    /**
     * Registers the restore observer before super.onCreate. It then sets up the drawer, the logo
     * tint and the hamburger menu, subscribes to update errors and auth requests, and finally
     * advances the launch state machine. launchState still holds its default of SPLASH here, so
     * that call starts at the top of the switch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A non-null bundle means the activity is being recreated; the navigation
        // controller is picked up again once its fragment has been restored.
        if (savedInstanceState == null) {
            firstStart = true;
        } else {
            firstStart = false;

            final String navigationControllerId =
                savedInstanceState.getString(kNavigationController);
            // The observer exists before super.onCreate runs, so it is listening if restoring
            // fragments during that call posts fragmentRestored. Only a navigation controller
            // whose identifier equals the saved one is adopted; any other restored fragment is
            // ignored.
            fragmentRestoredObserver = FMSNotificationCenter.getInstance()
                .addObserver("FMSFragment.fragmentRestored", notification -> {
                    Object object = notification.getObject();
                    // if the fragment we just restored is the one we're looking for,
                    // store it in our navigationController variable.
                    if (object instanceof FMSNavigationController) {
                        FMSNavigationController nc = (FMSNavigationController) object;
                        if (nc.getFragmentIdentifier().equals(navigationControllerId)) {
                            navigationController = nc;
                        }
                    }
                });
        }

        super.onCreate(savedInstanceState);

        // Locking the drawer closed stops edge swipes from opening the menu; showDMPMenu still
        // opens it in code.
        drawerLayout = (DrawerLayout) findViewById(R.id.debug_drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        ImageView dmpLogo = (ImageView) findViewById(R.id.dmpLogo);
        DMPApplication.getInstance().clearTintOnImageViewIfNecessary(dmpLogo);

        // Calls getDatabase on the helper of every content id the application reports and discards
        // the result, so each content database is obtained once during creation.
        for (String contentId : DMPApplication.getInstance().getContentIds()) {
            DMPDatabaseHelper.getInstanceForContentId(contentId).getDatabase();
        }

        // The null check keeps one observer per instance. The callback tells update errors apart
        // from requests to show the authentication screen; other notification types are ignored.
        if (notificationObserver == null) {
            notificationObserver = notificationCenter.addObserver("DMPNotification", notification -> {
                if (notification instanceof UpdateEvents.UpdateError) {
                    UpdateEvents.UpdateError updateEventError = (UpdateEvents.UpdateError) notification;
                    // Before the initial data install has completed, every update error ends the
                    // first run. Timeouts and missing connections get dedicated first-run dialogs,
                    // and everything else shows a message and closes the app.
                    if (!updateDataDone.get()) {
                        if (updateEventError.exception instanceof IOException
                                || updateEventError.exception instanceof TimeoutException) {
                            // Inside the IOException or TimeoutException branch the order matters.
                            // TimeoutException and InterruptedIOException are tested first, then
                            // the no-connection cases, then ResourceDownloadException, and
                            // anything left shows its own message.
                            if (updateEventError.exception instanceof TimeoutException
                                    || updateEventError.exception instanceof InterruptedIOException) {
                                //show time out exception
                                alertDialogHelper.showTimeOutNoConnectionOnFirstRunError(this);
                            } else if (updateEventError.exception instanceof NoConnectionException
                                    || updateEventError.exception instanceof UnknownHostException) {
                                // No Connection
                                alertDialogHelper.showNoConnectionOnFirstRunError(this);
                            } else if(updateEventError.exception instanceof ResourceDownloadException) {
                                // The response code is appended straight after the
                                // error_resource_download text. For example, a responseCode of 404
                                // gives that text followed by 404, with no separator added here.
                                String msg = getString(R.string.error_resource_download) + ((ResourceDownloadException) updateEventError.exception).responseCode;
                                alertDialogHelper.showErrorMessageAndCloseApp(this, msg);
                            } else {
                                alertDialogHelper.showErrorMessageAndCloseApp(this, updateEventError.exception.getMessage());
                            }
                        } else if (updateEventError.exception instanceof InsufficientStorageException) {
                            // needFreeSpace is a byte count. Formatter.formatFileSize turns it
                            // into a localized size string, which is substituted into
                            // error_sd_no_free_space before the app is closed.
                            String msg = String.format(getString(R.string.error_sd_no_free_space), Formatter.formatFileSize(this, ((InsufficientStorageException) updateEventError.exception).needFreeSpace));
                            alertDialogHelper.showErrorMessageAndCloseApp(this, msg);
                        } else {
                            alertDialogHelper.showErrorMessageAndCloseApp(this, updateEventError.exception.getMessage());
                        }
                    } else {
                        // the initial data is already installed
                        if (updateEventError instanceof UpdateEvents.UpdateDBDownloadError || updateEventError instanceof UpdateEvents.UpdateIncrementalDownloadError || updateEventError instanceof UpdateEvents.UpdateAssetsZipDownloadError) {
                            if (updateEventError.exception instanceof InsufficientStorageException) {
                                String msg = String.format(getString(R.string.error_sd_no_free_space), Formatter.formatFileSize(this, ((InsufficientStorageException) updateEventError.exception).needFreeSpace));
                                alertDialogHelper.showErrorMessage(this, msg);
                            }
                        }
                    }
                } else if (notification instanceof DMPAuthenticationFragment.Notification) {
                    FMSLog.i("Got a notification to show the auth fragment.");
                    // showGuestAlert is passed through as the login_session_was_expired argument
                    // of the auth fragment.
                    startAuthenticationFragment(((DMPAuthenticationFragment.Notification) notification).showGuestAlert);
                }
            });
        }

        initRightSideMenu();
        // Runs the state machine from SPLASH. Branches that change the screen use runOnUiThread,
        // and that action runs immediately here because onCreate is on the UI thread.
        updateLaunchState();
    }

    /**
     * Saves only the navigation controller's identifier. getNavigationController creates a
     * controller if none exists, so a key is always written for onCreate to match against.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString(kNavigationController, getNavigationController().getFragmentIdentifier());
    }

    /**
     * Locks portrait orientation and records the current night mode. On a fresh launch only, it
     * repairs the stored operating modes, shows the splash screen and starts the initial install
     * when needed. On every start whose intent carries data, it calls tryAuthStart.
     */
    @Override
    protected void onStart() {
        FMSLog.i("+DMPMainActivity:onStart");

        super.onStart();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    
        // we need the screen mode, and then we can set the color on our ImageViews appropriately
        // as necessary.
        int sysmode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        DMPApplication.getInstance().setSystemDarkMode(sysmode);

        // Created lazily, so restarts of this instance reuse one indicator. onResume hides it
        // without a null check, which relies on onStart running first.
        if (activityIndicator == null) {
            activityIndicator = new FMSActivityIndicator(this);
        }

        Intent i = getIntent();
        Uri u = i.getData();

        FMSLog.i("DMPMainActivity:onStart(" + (u == null ? ")" : u + ")"));

        if (firstStart) {
            FMSLog.i("DMPMainActivity.onStart(): firstStart");
            firstStart = false;

            // The stored value is an ordinal. The local variable shadows the field, so the
            // preference is reached with this.currentOperatingMode.
            int currentOperatingMode = DMPOperatingMode.operatingModeWithOrdinal(this.currentOperatingMode.get());
            FMSLog.i("DMPMainActivity.onStart(): currentOperatingMode is " + DMPOperatingMode.modeToString(currentOperatingMode));
            // 0 is the unknown operating mode
            if (currentOperatingMode == 0) {
                String sdbName = databaseMode.get();
                int assets = localAssetCategories.get();
                // Repairs an unknown mode from older settings. Example: databaseMode empty and
                // localAssetCategories 5 gives sdbName full; if 5 equals ALL_CATEGORIES the mode
                // becomes 3, otherwise 2. With databaseMode empty and categories 0, sdbName stays
                // empty and the mode stays 0.
                if (sdbName == null || sdbName.isEmpty()) {
                    sdbName = (assets != 0) ? "full" : "";
                }
                // lite maps to 1, the mode the code labels MINIMAL, whatever the asset categories
                // are.
                if (sdbName.equals("lite")) {
                    // MINIMAL
                    currentOperatingMode = 1;
                    FMSLog.i("DMPMainActivity.onStart(): setting operatingMode to MINIMAL");
                } else if (sdbName.equals("full")) {
                    // PARTIAL or COMPLETE
                    if (assets == AssetCategoriesHelper.ALL_CATEGORIES) {
                        // COMPLETE
                        FMSLog.i("DMPMainActivity.onStart(): setting operatingMode to COMPLETE");
                        currentOperatingMode = 3;
                    } else {
                        // PARTIAL
                        FMSLog.i("DMPMainActivity.onStart(): setting operatingMode to PARTIAL");
                        currentOperatingMode = 2;
                    }
                }
                // Only a resolved mode is written, so an unrecognised databaseMode leaves the
                // preference at 0.
                if (currentOperatingMode != 0) {
                    this.currentOperatingMode.set(currentOperatingMode);
                }
            }

            int newOperatingMode = DMPOperatingMode.operatingModeWithOrdinal(this.newOperatingMode.get());
            FMSLog.i("DMPMainActivity.onStart(): newOperatingMode is " + DMPOperatingMode.modeToString(newOperatingMode));
            // An unknown new mode copies the stored current mode. If that is still 0, the LOGIN
            // step of updateLaunchState sees 0 and shows the install options screen.
            if (newOperatingMode == 0) {
                this.newOperatingMode.set(this.currentOperatingMode.get());
            }
            // Resets the state machine to SPLASH and sets the splash fragment as root. This comes
            // after any root the updateLaunchState call in onCreate already chose.
            launchState = SPLASH;

            startSplashFragment();

            accountHelper.setupAlarmForGuestAccessIfNeed();

            // The INSTALL_OPTIONS step of updateLaunchState also calls startInitialInstall while
            // updateDataDone is false, so it can be invoked more than once per launch.
            if (!updateDataDone.get()) {
                FMSLog.i("DMPMainActivity.onStart(): starting initial install");
                DMPUpdateHelper dmpUpdateHelper = DMPUpdateHelper.getInstance();
                dmpUpdateHelper.startInitialInstall();
            }
        }

        // Runs on every start, not only the first, whenever the current intent has data.
        // restartActivity clears the data, so a restarted instance skips this.
        if (u != null) {
            tryAuthStart();
        }

        FMSLog.i("-DMPMainActivity:onStart");
    }

    /**
     * Each time the activity stops, the update helper is asked to run its automatic update check.
     */
    @Override
    protected void onStop() {
        super.onStop();
        FMSLog.i("DMPMainActivity.onStop");
        DMPUpdateHelper dmpUpdateHelper = DMPUpdateHelper.getInstance();
        dmpUpdateHelper.checkForUpdatesAutomatically();
    }

    /**
     * A pending guest log-out takes priority and shows the auth screen with the guest alert.
     * Otherwise, a pending account-will-expire alert is shown once and its flag cleared right
     * away, alert notifications are set up, and a showChangesFragment extra on the current intent
     * is recorded in the account helper.
     */
    public void tryAuthStart() {
        FMSLog.i("DMPMainActivity.tryAuthStart()");
        if (accountHelper.getIsGuestLogOut()) {
            FMSLog.i("DMPMainActivity.tryAuthStart(): Starting login fragment because we were logged out of a guest account");
            startAuthenticationFragment(true);
        } else {
            if (accountHelper.isAccountAlertExpiredShow()) {
                alertDialogHelper.showAuthenticateWillExpireAlert(this, accountHelper.getExpiredDaysLeft());
                accountHelper.setIsNeedToShowAlert(false);
            }
            accountHelper.setupAlertNotification();

            Intent intent = getIntent();
            if(intent != null && intent.hasExtra("showChangesFragment")) {
                accountHelper.setNeedToShowChangesFragment(true);
            }
        }
    }

    /**
     * Advances launch through SPLASH, TOS, LOGIN, INSTALL_OPTIONS, INSTALL_PROGRESS and MAIN using
     * deliberate case fall-through. Each case sets the next state and drops into the next case
     * unless it must wait; then it shows a screen and breaks or returns, leaving launchState where
     * the next call resumes. Example on an installed device with a known mode and a healthy
     * session: SPLASH sets TOS, TOS sets LOGIN, LOGIN sets INSTALL_OPTIONS, INSTALL_OPTIONS sets
     * INSTALL_PROGRESS, and the last case shows home and stores MAIN, all in one call.
     */
    public void updateLaunchState() {
        FMSLog.i("DMPMainActivity.updateLaunchState(): Current state is " + launchStateAsString());

        switch (launchState) {
            // SPLASH has no work of its own and falls straight into TOS; the terms screen is not
            // shown from here.
            case SPLASH:
                launchState = TOS;
            // Checks the stored Auth0 session. With a token, valid stored credentials and a
            // connection, it starts an asynchronous refresh and carries on without waiting. With
            // no usable session and an expired account, it logs out, asks for the auth screen and
            // returns with launchState left at LOGIN.
            case TOS: {
                launchState = LOGIN;

                final String currentAuth0AccessToken = accountHelper.getAuth0AccessToken();
                if (!TextUtils.isEmpty(currentAuth0AccessToken)) {
                    DMPConfig.Auth0 auth0 = DMPConfig.getInstance().getAuth0();
                    Auth0 auth0Instance = new Auth0(auth0.clientId, auth0.domain);
                    AuthenticationAPIClient authenticationAPIClient = new AuthenticationAPIClient(auth0Instance);
                    // Built the same way as in logOut and auth0WebAuth, so it works on the same
                    // stored credentials; a new manager is created on each call.
                    SecureCredentialsManager credentialsManager = new SecureCredentialsManager(
                            this,
                            authenticationAPIClient,
                            new SharedPreferencesStorage(this)
                    );
                    if (credentialsManager.hasValidCredentials()) {
                        // When offline, no refresh is attempted and launch continues on the stored
                        // session.
                        if (FMSUtils.isOnline()) {
                            telemetry.addTelemetryEntry(kEventRefreshAuth0CredsFromManager);
                            // The callback can run off the UI thread, so screen changes inside it
                            // go through runOnUiThread.
                            credentialsManager.getCredentials(new Callback<Credentials, CredentialsManagerException>() {
                                @Override
                                public void onSuccess(Credentials credentials) {
                                    // The stored refresh token is replaced only when a non-empty
                                    // one arrives; an empty one leaves the previous value in
                                    // place.
                                    String refreshToken = credentials.getRefreshToken();
                                    if (TextUtils.isEmpty(refreshToken)) {
                                        FMSLog.e("empty refresh token: ");
                                    } else {
                                        FMSLog.i("received a new refresh token");
                                        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kRefreshToken, refreshToken);
                                    }
                                    String accessToken = credentials.getAccessToken();
                                    if (!accessToken.isEmpty()) {
                                        DMPJWT dmpjwt = new DMPJWT(accessToken);
                                        Calendar c = Calendar.getInstance();
                                        // Expiry defaults to 90 days from now (7,776,000,000 ms).
                                        // The token's own expiry is used when DMPJWT can read one.
                                        long expiresMs = c.getTimeInMillis() + (1000L * 60 * 60 * 24 * 90);
                                        Date accessTokenExpiry = dmpjwt.getExpiresAt();
                                        if (accessTokenExpiry != null) {
                                            expiresMs = accessTokenExpiry.getTime();
                                            FMSLog.i("Access token expires at " + FMSDate.stringFromDate(accessTokenExpiry));
                                        }

                                        JsonObject selectedProfile = dmpjwt.getSelectedProfile();
                                        String custId = "";

                                        // A missing profile or custId throws and is logged. custId
                                        // then stays empty and the authentication is still
                                        // updated.
                                        try {
                                            JsonElement custIdJsonElement = selectedProfile.get("custId");
                                            custId = custIdJsonElement.getAsString();
                                        } catch (Throwable t) {
                                            FMSLog.e("Error while getting the custId.", t);
                                        };

                                        String idToken = idToken(credentials);
                                        logMobileAuthenticationSucceededEvent(currentAuth0AccessToken, accessToken, idToken, "refresh");

                                        // Keeps the auth method already recorded in the account
                                        // helper, since this refresh is not a new login.
                                        accountHelper.updateAuthentication(custId, expiresMs, accessToken, idToken, accountHelper.getAuthMethod());
                                    } else {
                                        FMSLog.e("SecureCredentialsManager.getCredentials() succeeded, but there was no access token.");
                                    }

                                    // Re-enters the state machine after a successful callback,
                                    // even when no access token came back. The original call did
                                    // not wait for the refresh, so this pass resumes from whatever
                                    // state that call reached.
                                    runOnUiThread(() -> updateLaunchState());
                                }

                                @Override
                                public void onFailure(CredentialsManagerException exception) {
                                    // Telemetry gets the Auth0 error code and description when the
                                    // cause is an AuthenticationException, otherwise just the
                                    // exception message. In both cases it adds the version name
                                    // and code joined by a dash.
                                    HashMap<String, String> details = new HashMap<>();
                                    Throwable throwable = exception.getCause();
                                    if (throwable instanceof AuthenticationException) {
                                        AuthenticationException authenticationError = (AuthenticationException) throwable;
                                        final String errorCode = authenticationError.getCode();
                                        final String errorDescription = authenticationError.getDescription();
                                        details.put("error", errorDescription);
                                        details.put("error_code", errorCode);
                                    } else {
                                        details.put("error", exception.getMessage());
                                    }
                                    FMSApplication fmsApplication = FMSApplication.getInstance();
                                    details.put("build_version", fmsApplication.getVersionName() + "-" + fmsApplication.getVersionCode());
                                    telemetry.addTelemetryEntry(kEventAuth0RefreshFailed, details);

                                    // The same map is extended after telemetry with whether a
                                    // refresh token and an access token were present, as set or
                                    // empty rather than the values, and is then sent to analytics.
                                    String prevRefreshToken = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kRefreshToken);
                                    details.put("refresh-token", TextUtils.isEmpty(prevRefreshToken) ? "empty" : "set");
                                    details.put("access-token", TextUtils.isEmpty(currentAuth0AccessToken) ? "empty" : "set");
                                    FMSAnalyticsManager.addEntry("failed-to-refresh-oauth-credentials", details);

                                    logMobileAuthenticationFailedEvent(currentAuth0AccessToken, exception.getMessage(), "refresh");

                                    FMSLog.e("SecureCredentialsManager.getCredentials() failed", exception);
                                    FMSLog.e("Error message: " + details.get("error"));
                                    FMSLog.e("Previous refresh token was " + (TextUtils.isEmpty(prevRefreshToken) ? "empty" : "set"));

                                    FMSLog.i("calling startAuthenticationFragment because getCredentials failed.");
                                    // Clears credentials without restarting, then posts the
                                    // notification that the onCreate observer turns into
                                    // startAuthenticationFragment.
                                    runOnUiThread(() -> {
                                        logOut(false);
                                        FMSNotificationCenter.getInstance().postNotification(new DMPAuthenticationFragment.Notification());
                                    });
                                }
                            });
                        } else {
                            FMSLog.i("Not attempting to refresh the token because we appear to be offline.");
                        }
                    } else if (accountHelper.isAccountExpired()) {
                        // With no valid stored credentials, only an expired account stops launch
                        // here; an unexpired one falls through to LOGIN.
                        logMobileAuthenticationFailedEvent(currentAuth0AccessToken, "We had no valid credentials, and the account is expired", "refresh");

                        FMSLog.i("calling startAuthenticationFragment because we had no valid credentials, and the account is expired.");

                        logOut(false);
                        FMSNotificationCenter.getInstance().postNotification(new DMPAuthenticationFragment.Notification());
                        return ;
                    }
                } else if (accountHelper.isAccountExpired()) {
                    // With no Auth0 token at all the same rule applies: only an expired account
                    // stops launch.
                    FMSLog.i("calling startAuthenticationFragment because we had no access token and the account is expired.");

                    logOut(false);
                    FMSNotificationCenter.getInstance().postNotification(new DMPAuthenticationFragment.Notification());
                    return ;
                }
            }
            // Checks the install choices. An unknown new operating mode or the
            // isNeedToShowInstallOptions flag shows the install options screen and stops with
            // launchState at INSTALL_OPTIONS, so the next call starts in that case.
            case LOGIN: {
                launchState = INSTALL_OPTIONS;

                boolean startInstallOptionsFragment = false;

                // 0 is the unknown operating mode
                int newOperatingMode = DMPOperatingMode.operatingModeWithOrdinal(this.newOperatingMode.get());
                if (newOperatingMode == 0) {
                    startInstallOptionsFragment = true;
                    FMSLog.i("Starting install options fragment because we have an unknown operating mode.");
                }
                if (isNeedToShowInstallOptions.get()) {
                    startInstallOptionsFragment = true;
                    FMSLog.i("Starting install options fragment because the flag told us to.");
                }

                if (startInstallOptionsFragment) {
                    runOnUiThread(() -> startInstallOptionsFragment());
                    break;
                }
            }
            // While the initial install is unfinished, it is started and the progress screen is
            // shown, and the call stops with launchState still INSTALL_OPTIONS. Once
            // updateDataDone is true, the state moves to INSTALL_PROGRESS and falls into the home
            // case.
            case INSTALL_OPTIONS: {
                boolean startInstallProgressFragment = false;

                int currentOperatingMode = DMPOperatingMode.operatingModeWithOrdinal(this.currentOperatingMode.get());
                int newOperatingMode = DMPOperatingMode.operatingModeWithOrdinal(this.newOperatingMode.get());
                if (!updateDataDone.get()) {
                    FMSLog.i("Starting install progress fragment because we haven't completed the update yet.");
                    startInstallProgressFragment = true;

                    DMPUpdateHelper dmpUpdateHelper = DMPUpdateHelper.getInstance();
                    dmpUpdateHelper.startInitialInstall();
                }

                if (startInstallProgressFragment) {
                    runOnUiThread(() -> startInstallationProgressFragment());
                    break;
                }
                launchState = INSTALL_PROGRESS;
            }
            // INSTALL_PROGRESS and MAIN share the home step. startHomeFragment leaves the stack
            // alone when the navigation controller is already root, so repeated calls in MAIN do
            // not rebuild it.
            case INSTALL_PROGRESS:
            case MAIN: {
                runOnUiThread(() -> startHomeFragment());
                launchState = MAIN;
                break;
            }

            default:
                // do nothing
                break;
        }
    }

    /**
     * Replaces the root with the ACOG terms of service screen; nothing in updateLaunchState calls
     * this.
     */
    public void startToSFragment() {
        ACOGTermsOfServiceFragment acogToSFragment = new ACOGTermsOfServiceFragment();
        setRootFragment(acogToSFragment);
    }

    /**
     * Returns true when a login is already in progress, or when a login screen has just been set
     * or queued behind an alert, and false otherwise. A login is forced only when keep-alive is
     * forced or the member is not a valid user, and then only if the guest access expiry is in the
     * past or the member is reported expired. In the other such cases, a keep-alive request is
     * sent in the background and false is returned without waiting.
     */
    public boolean forceLoginIfNecessary() {
        if (isLoggingIn) {
            return true;
        }
        ACOGMember member = ACOGMember.member();
        Date now = new Date();
        boolean forceAccountKeepAlive = FMSPreferences.preferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, "forceAccountKeepAlive");
        if (forceAccountKeepAlive || !member.isValidUser()) {
            long guestAccessExpiry = FMSPreferences.preferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, "ACOGGuestAccessExpiry");
            // Boolean.TRUE.equals treats a null memberExpired as not expired. A stored guest
            // expiry of 0 is always before now, so it forces login; with 0, guest access stays
            // enabled and no expiry alert appears. Any non-zero past expiry disables guest access
            // and triggers the one-time alert.
            if ((guestAccessExpiry < now.getTime()) || Boolean.TRUE.equals(member.memberExpired())) {
                // Set before the screen is shown, so repeated calls return true at once. The
                // success runnable clears it and resumes the launch state machine.
                isLoggingIn = true;
                ACOGAuthenticationFragment frag = new ACOGAuthenticationFragment();
                Bundle args = new Bundle();
                if (guestAccessExpiry != 0) {
                    args.putBoolean("disableGuestAccess", true);
                }
                // The cancel button is always disabled on this forced login.
                args.putBoolean("disableCancelButton", true);
                frag.setArguments(args);
                frag.setSuccessRunnable(() -> {
                    isLoggingIn = false;
                    updateLaunchState();
                });
                if (guestAccessExpiry != 0) {
                    String key = "guestExpiryAlertShown";
                    // The guestExpiryAlertShown preference makes the alert appear only once; on
                    // later forced logins the fragment is set directly. When the alert shows, the
                    // login screen becomes root only after its button is tapped, but the method
                    // has already returned true.
                    if (!FMSPreferences.preferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, key)) {
                        FMSAlertController alertController;
                        alertController = new FMSAlertController(this, R.string.acog_login_guest_access_expired_alert_title, R.string.acog_login_guest_access_expired_alert_message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                        FMSAlertAction action = new FMSAlertAction(R.string.acog_login_guest_access_expired_alert_button, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, new FMSAlertAction.FMSAlertActionHandler() {
                            @Override
                            public void handler(FMSAlertAction action) {
                                setRootFragment(frag);
                            }
                        });
                        alertController.addAction(action);
                        alertController.show();
                        FMSPreferences.setPreferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, key, true);
                    } else {
                        setRootFragment(frag);
                    }
                } else {
                    setRootFragment(frag);
                }
                return true;
            }
            // Keep-alive path, reached when the member is valid but the flag forces a check, or is
            // not valid but still within guest access. The body carries the username and
            // authorization token. A failure while building the JSON is only logged, and the
            // request is still sent with whatever fields were added.
            final String url = getString(R.string.acog_keepalive_url);
            JSONObject json = new JSONObject();
            String username = member.username();
            try {
                json.put("username", username);
                json.put("token", member.authorizationToken());
            } catch (Exception e) {
                FMSLog.e("Error creating keepalive request", e);
            }
            Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("CONNECTION", "keep-alive")
                .addHeader("X-Accept", "application/json")
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString()))
                .build();

            FMSRestClient restClient = new FMSRestClient();
            // Handled asynchronously. success is an integer where any non-zero value counts. On
            // success the forceAccountKeepAlive flag is removed, and member_expired chooses
            // between a failed-login analytics entry and updating the stored membership from the
            // response. A failure response records its reason. Any exception while reading or
            // parsing is recorded as acog_auth_login_error.
            restClient.sendRequest(request, (r) -> {
                try {
                    String body = FMSUtils.stringFromInputStream(r.body().byteStream());
                    FMSLog.v("login response: " + body);
                    JSONObject json1 = new JSONObject(body);
                    boolean success = json1.getInt("success") != 0;
                    if (success) {
                        if (forceAccountKeepAlive) {
                            FMSPreferences.removePreference(FMSPreferences.DEFAULT_PREFERENCES_NAME, "forceAccountKeepAlive");
                        }
                        boolean memberExpired = json1.getBoolean("member_expired");
                        if (memberExpired) {
                            JSONObject replaceJSON = new JSONObject();
                            replaceJSON.put("member_expired", memberExpired);
                            replaceJSON.put("email_address", username);
                            FMSAnalyticsManager.addEntry("acog_auth_login_failed", replaceJSON);
                        } else {
                            FMSAnalyticsManager.addEntry("acog_auth_login_succeeded", "email_address", username);
                            member.updateMembershipInformation(username, json1);
                        }
                    } else {
                        JSONObject replaceJSON = new JSONObject();
                        replaceJSON.put("member_expired", false);
                        replaceJSON.put("reason", json1.getString("reason"));
                        replaceJSON.put("email_address", username);
                        FMSAnalyticsManager.addEntry("acog_auth_login_failed", replaceJSON);
                    }
                } catch (Exception e) {
                    FMSAnalyticsManager.addEntry("acog_auth_login_error", "email_address", username);
                }
            });
        }
        return false;
    }

    /**
     * Prefers the id token in the new credentials. When that is empty, it falls back to the token
     * the account helper already holds and reports the fallback to Sentry and the log, so the
     * result can be null.
     */
    private String idToken(Credentials credentials) {
        String idToken = credentials.getIdToken();
        if (TextUtils.isEmpty(idToken)) {
            idToken = accountHelper.getAuth0IdToken();
            String message;
            if (idToken != null) {
                message = "CredentialsManager's credentials don't have an idToken\nRe-using existing id token";
            } else {
                message = "CredentialsManager's credentials don't have an idToken\nThere is no existing id token, so final idToken is nil";
            }
            Sentry.captureMessage(message);
            FMSLog.i(message);
        }
        return idToken;
    }

    /**
     * Only the night-mode bits of uiMode are compared. When they differ from the mode recorded
     * earlier, the new mode is stored and the activity restarts; other configuration changes just
     * pass to the superclass.
     */
    @Override
    public void onConfigurationChanged(Configuration _newConfig) {
        super.onConfigurationChanged(_newConfig);

        // we need the screen mode, and then we can set the color on our ImageViews appropriately
        // as necessary.
        int sysmode = (_newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK);
        DMPApplication dmp = DMPApplication.getInstance();
        if (dmp.getSystemDarkMode() != sysmode) {
            dmp.setSystemDarkMode(sysmode);

            // if the screen mode has changed, we must restart the activity.
            restartActivity();
        }
    }

    private void startSplashFragment() {
        DMPSplashFragment splashFragment = new DMPSplashFragment();
        setRootFragment(splashFragment);
    }

    /**
     * Replaces the root with a DMPAuthenticationFragment unless a DMPBaseAuthenticationFragment is
     * already root, so repeated auth notifications do not stack screens. showGuestAlert true adds
     * login_session_was_expired to its arguments.
     */
    public void startAuthenticationFragment(boolean showGuestAlert) {
        Bundle bundle = new Bundle();
        if (showGuestAlert) {
            bundle.putBoolean("login_session_was_expired", true);
        }
        FMSFragment frag = getRootFragment();
        if (!(frag instanceof DMPBaseAuthenticationFragment)) {
            DMPBaseAuthenticationFragment authFrag = new DMPAuthenticationFragment();
            authFrag.setArguments(bundle);
            setRootFragment(authFrag);
        } else {
            FMSLog.i("Not showing the auth fragment because it's already showing.");
        }
    }

    public void startInstallOptionsFragment() {
        DMPInstallationOptionsFragment dmpInstallOptionsFragment = new DMPInstallationOptionsFragment();
        setRootFragment(dmpInstallOptionsFragment);
    }

    public void startInstallationProgressFragment() {
        DMPInitialInstallProgressFragment installProgressFragment = new DMPInitialInstallProgressFragment();
        setRootFragment(installProgressFragment);
    }

    /**
     * Installs the navigation controller as root with a single DMPHomeFragment. If the controller
     * is already root, the existing stack is left untouched.
     */
    public void startHomeFragment() {
        DMPApplication.getInstance();

        FMSNavigationController navigationController = getNavigationController();
        FMSFragment rootFrag = getRootFragment();
        if (rootFrag != navigationController) {
            setRootFragment(navigationController);

            FMSFragment fragment = new DMPHomeFragment();
            ArrayList<FMSFragment> fragments = new ArrayList<>();
            fragments.add(fragment);
            navigationController.setFragments(fragments, false);
        }
    }

    /**
     * Lazily creates and caches one instance; profileDidChange and restartActivity reset the
     * cache.
     */
    public DMXWatsonFragment getWatsonFragment() {
        if (watsonFragment == null) {
            watsonFragment = new DMXWatsonFragment();
        }

        return watsonFragment;
    }

    /**
     * Returns the current controller, creating an empty one when none exists. After recreation,
     * the onCreate observer may replace the field with the restored instance.
     */
    public FMSNavigationController getNavigationController() {
        if (navigationController == null) {
            navigationController = new FMSNavigationController();
        }

        return navigationController;
    }

    /**
     * Wires each hamburger menu row. Most rows close the drawer, mark the home fragment to reopen
     * the menu when it resumes, show the navigation bar and push a screen onto the root stack.
     * Help opens a Custom Tab, and log out asks for confirmation first. Returns early when there
     * is no drawer.
     */
    private void initRightSideMenu() {
        if (drawerLayout == null) {
            return;
        }
        drawerLayout.setScrimColor(Color.parseColor("#99000000"));

        LinearLayout layoutSideMeu = (LinearLayout) drawerLayout.findViewById(R.id.layoutHamburgerMenu);
        // it is needed to disable touches on the right side menu
        layoutSideMeu.setOnClickListener(v -> {
            //do nothing
        });

        LinearLayout hamburgerAboutLayout = (LinearLayout) layoutSideMeu.findViewById(R.id.hamburgerAboutLayout);
        hamburgerAboutLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                hideMenu();
                showHamburgerOnBack();
                FMSFragment aboutFragment = getAboutFragment();
                getNavigationController().setNavigationBarHidden(false);
                getNavigationController().push(aboutFragment, true);
            }
        });

        LinearLayout hamburgerUpdateLayout = (LinearLayout) layoutSideMeu.findViewById(R.id.hamburgerUpdateLayout);
        hamburgerUpdateLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                hideMenu();
                showHamburgerOnBack();
                DMPUpdateStatusFragment updateStatusFragment = new DMPUpdateStatusFragment();
                getNavigationController().setNavigationBarHidden(false);
                getNavigationController().push(updateStatusFragment, true);
            }
        });

        // The location row is wired by updateHamburgerLocation, which runs again whenever the menu
        // opens or the profile changes.
        updateHamburgerLocation();

        LinearLayout hamburgerFeedbackLayout = (LinearLayout) layoutSideMeu.findViewById(R.id.hamburgerFeedbackLayout);
        hamburgerFeedbackLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                hideMenu();
                showHamburgerOnBack();
                DMPFeedbackFragment dmpFeedbackFragment = new DMPFeedbackFragment();
                dmpFeedbackFragment.setFeedbackDetails(new DMPFeedbackDetails());

                getNavigationController().setNavigationBarHidden(false);
                getNavigationController().push(dmpFeedbackFragment, true);
            }
        });

        // When the build does not support feedback, both the feedback row and its separator are
        // hidden.
        if (!getResources().getBoolean(R.bool.dmp_supports_feedback)) {
            hamburgerFeedbackLayout.setVisibility(View.GONE);
            layoutSideMeu.findViewById(R.id.hamburgerFeedbackSeparator).setVisibility(View.GONE);
        }

        LinearLayout hamburgerHelpLayout = (LinearLayout) layoutSideMeu.findViewById(R.id.hamburgerHelpLayout);
        hamburgerHelpLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                hideMenu();
                showHamburgerOnBack();
                // Help opens in a Custom Tab tinted with the primary colour, outside the
                // navigation stack.
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(getResources().getColor(R.color.dmpPrimaryColor));
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(DMPMainActivity.this, Uri.parse(getString(R.string.dmp_hamburger_help_url)));
            }
        });

        LinearLayout hamburgerAcknowledgementsLayout = (LinearLayout) layoutSideMeu.findViewById(R.id.hamburgerAcknowledgementsLayout);
        hamburgerAcknowledgementsLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                hideMenu();
                showHamburgerOnBack();
                DMPHamburgerAcknowledgementsFragment fragment = new DMPHamburgerAcknowledgementsFragment();
                getNavigationController().setNavigationBarHidden(false);
                getNavigationController().push(fragment, true);
            }
        });

        LinearLayout hamburgerSettingsLayout = (LinearLayout) layoutSideMeu.findViewById(R.id.hamburgerSettingsLayout);
        hamburgerSettingsLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                hideMenu();
                showHamburgerOnBack();
                DMPHamburgerSettingsFragment fragment = new DMPHamburgerSettingsFragment();
                getNavigationController().setNavigationBarHidden(false);
                getNavigationController().push(fragment, true);
            }
        });

        LinearLayout hamburgerLogOutLayout = (LinearLayout) layoutSideMeu.findViewById(R.id.hamburgerLogOutLayout);
        hamburgerLogOutLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                // Log out is marked destructive and needs confirmation. Only the OK action closes
                // the menu and calls logOut(true), which clears credentials and restarts the
                // activity; Cancel has no handler.
                FMSAlertController alertController = new FMSAlertController(DMPMainActivity.this, R.string.dmp_log_out_title, R.string.dmp_log_out_message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                FMSAlertAction alertActionLogOut = new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive, (FMSAlertAction action) -> {
                    hideMenu();

                    FMSLog.i("Calling logOut because the user logged out from the menu.");
                    logOut(true);
                });
                alertController.addAction(alertActionLogOut);

                FMSAlertAction action = new FMSAlertAction(R.string.fms_cancel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null);
                alertController.addAction(action);
                alertController.show();
            }
        });

        FMSTextView hamburgerVersion = (FMSTextView) layoutSideMeu.findViewById(R.id.hamburgerVersion);
        // The version line is HTML built from hamburger_version with the partial version info and
        // the literal text live.
        hamburgerVersion.setText(Html.fromHtml(String.format(getString(R.string.hamburger_version), FMSApplication.getInstance().getPartialVersionInfo(), "live")));

        FMSTextView hamburgerPrivacyTerms = (FMSTextView) layoutSideMeu.findViewById(R.id.hamburgerPrivacyTerms);
        hamburgerPrivacyTerms.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                hideMenu();
                showHamburgerOnBack();
                FMSFragment toSfragment = getToSFragment();
                getNavigationController().setNavigationBarHidden(false);
                getNavigationController().push(toSfragment, true);
            }
        });
    }

    /**
     * After a profile switch, the cached Watson fragment is dropped so getWatsonFragment builds a
     * new one, and the menu's location row is refreshed.
     */
    public void profileDidChange() {
        watsonFragment = null;
        updateHamburgerLocation();
    }

    /**
     * Shows the selected profile's customerName, or empty text when there is no profile or name.
     * Behaviour depends on the profile count: more than one shows the disclosure arrow and opens
     * the location picker; exactly one shows the row without an arrow or click handler; zero hides
     * the row and its separator. The row and separator are made visible first, so an earlier
     * hidden state is undone.
     */
    public void updateHamburgerLocation() {
        LinearLayout layoutSideMeu = (LinearLayout) drawerLayout.findViewById(R.id.layoutHamburgerMenu);
        FMSTextView hamburgerSelectedLocation = (FMSTextView) layoutSideMeu.findViewById(R.id.hamburgerSelectedLocation);
        DMPApplication dmpApplication = DMPApplication.getInstance();
        JsonObject selectedProfile = dmpApplication.getSelectedProfile();
        hamburgerSelectedLocation.setText("");
        if (selectedProfile != null) {
            JsonElement customerNameJsonElement = selectedProfile.get("customerName");
            if (customerNameJsonElement != null) {
                String customerName = customerNameJsonElement.getAsString();
                hamburgerSelectedLocation.setText(customerName);
            }
        }
        LinearLayout hamburgerLocationLayout = (LinearLayout) layoutSideMeu.findViewById(R.id.hamburgerLocationLayout);
        View hamburgerLocationSeparator = layoutSideMeu.findViewById(R.id.hamburgerLocationSeparator);
        ImageView hamburgerLocationDisclosureIndicator = (ImageView) layoutSideMeu.findViewById(R.id.hamburgerLocationDisclosureIndicator);
        Set<JsonObject> profiles = dmpApplication.getProfiles();
        hamburgerLocationLayout.setVisibility(View.VISIBLE);
        hamburgerLocationSeparator.setVisibility(View.VISIBLE);
        if (profiles.size() > 1) {
            hamburgerLocationDisclosureIndicator.setVisibility(View.VISIBLE);
            hamburgerLocationLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    hideMenu();
                    showHamburgerOnBack();
                    DMPSelectLocationFragment selectLocationFragment = new DMPSelectLocationFragment();

                    getNavigationController().setNavigationBarHidden(false);
                    getNavigationController().push(selectLocationFragment, true);
                }
            });
        } else if (profiles.size() == 1) {
            hamburgerLocationDisclosureIndicator.setVisibility(View.GONE);
            hamburgerLocationLayout.setOnClickListener(null);
        } else {
            hamburgerLocationLayout.setVisibility(View.GONE);
            hamburgerLocationSeparator.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the stored Auth0 credentials and the account helper's login state. The callers in
     * this class pass false when the auth screen follows by notification, and true from the menu
     * and the expiry alert, where the whole activity restarts.
     */
    public void logOut(boolean needToRestartActivity) {
        DMPConfig.Auth0 auth0 = DMPConfig.getInstance().getAuth0();
        Auth0 auth0Instance = new Auth0(auth0.clientId, auth0.domain);
        AuthenticationAPIClient authenticationAPIClient = new AuthenticationAPIClient(auth0Instance);
        SecureCredentialsManager credentialsManager = new SecureCredentialsManager(
                this,
                authenticationAPIClient,
                new SharedPreferencesStorage(this)
        );
        credentialsManager.clearCredentials();
        accountHelper.makeLogOut();
        if (needToRestartActivity) {
            restartActivity();
        }
    }

    /**
     * Relaunches by finishing and starting the same intent. The intent's data is removed so the
     * new instance's onStart skips tryAuthStart, and the no-animation flag plus
     * overridePendingTransition(0, 0) before and after suppress transitions. This instance's
     * launch state is set to LOGIN and its cached fragments are dropped before it finishes.
     */
    public void restartActivity() {
        launchState = LOGIN;
        watsonFragment = null;
        navigationController = null;

        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setData(null);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Treats the first fragment of the root stack as the home fragment and asks it to reopen the
     * menu on its next resume. The cast needs that fragment to be a DMPBaseHomeFragment, and the
     * navigationController field must already be set.
     */
    private void showHamburgerOnBack() {
        DMPBaseHomeFragment baseHomeFragment = (DMPBaseHomeFragment) navigationController.getFragments().get(0);
        if (baseHomeFragment != null) {
            baseHomeFragment.showHamburgerOnNextResume(true);
        }
    }

    /**
     * Acts only when the root stack's first fragment is a home fragment. An ACOGHomeFragment
     * dismisses the navigation controller; any other home fragment clears its reopen flag and pops
     * back to the root.
     */
    public void handleHamburgerClose() {
        FMSFragment frag = navigationController.getFragments().get(0);
        if (frag instanceof DMPBaseHomeFragment) {
            DMPBaseHomeFragment homeFragment = (DMPBaseHomeFragment) frag;
            if (frag instanceof ACOGHomeFragment) {
                navigationController.dismiss(true, null);
            } else {
                homeFragment.showHamburgerOnNextResume(false);
                navigationController.popToRootFragment(true);
            }
        }
    }

    /**
     * Builds a new in-app browser fragment for the bundled about page on each call; its title is
     * the fixed text About, unlike the localized terms title.
     */
    public FMSFragment getAboutFragment() {
        DMPHamburgerWebBrowser aboutFragment = new DMPHamburgerWebBrowser();
        Bundle bundle = new Bundle();
        bundle.putString("url", "file:///android_asset/files/about.html");
        bundle.putString("title", "About");
        aboutFragment.setArguments(bundle);
        return aboutFragment;
    }

    public FMSFragment getToSFragment() {
        DMPHamburgerWebBrowser toSfragment = new DMPHamburgerWebBrowser();
        Bundle bundle = new Bundle();
        bundle.putString("url", "file:///android_asset/files/tos.html");
        bundle.putString("title", getString(R.string.tos_title_terms_of_service));
        toSfragment.setArguments(bundle);
        return toSfragment;
    }

    // Respond to a new intent.
    protected void handleNewIntent(Intent intent) {
        // An expired-session extra together with an expired account asks for the auth screen with
        // the guest alert flag; otherwise any intent data asks for the plain auth screen. The
        // intent is then stored with setIntent, so later getIntent calls such as those in
        // tryAuthStart and restartActivity see it.
        Uri u = intent.getData();

        FMSLog.i("DMPMainActivity:handleNewIntent(" + (u == null ? ")" : u + ")"));

        if (intent.hasExtra("login_session_was_expired") && accountHelper.isAccountExpired()) {
            FMSLog.i("calling startAuthenticationFragment because we had the EXPIRED_KEY extra, and the account is expired.");
            FMSNotificationCenter.getInstance().postNotification(new DMPAuthenticationFragment.Notification(true));
        } else if (u != null) {
            FMSLog.i("calling startAuthenticationFragment because we had no url.");
            FMSNotificationCenter.getInstance().postNotification(new DMPAuthenticationFragment.Notification());
        }

        setIntent(intent);
    }

    /**
     * Called when an intent reaches the already running activity; all handling is in
     * handleNewIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleNewIntent(intent);
    }

    /**
     * Refreshes the location row before opening, so it reflects the current profiles.
     */
    public void showDMPMenu() {
        updateHamburgerLocation();
        drawerLayout.openDrawer(drawerGravity);
    }

    /**
     * Presents a new navigation controller, separate from the root one, with the ACOG settings
     * screen as its only fragment.
     */
    public void showACOGMenu() {
        FMSNavigationController navigationController = new FMSNavigationController();
        ArrayList<FMSFragment> fragments = new ArrayList<>();
        FMSFragment fragment = new ACOGSettingsFragment();
        fragments.add(fragment);
        navigationController.push(fragment, false);
        present(navigationController, true, null);
    }

    public void hideMenu() {
        drawerLayout.closeDrawer(drawerGravity);
    }

    /**
     * Opens the menu help URL in the library's simple web browser activity.
     */
    private void openHelpContent() {
        Intent intent = new Intent(this, FMSSimpleWebBrowserActivity.class);
        intent.putExtra("url", getString(R.string.dynamed_menu_help_url));
        startActivity(intent);
    }

    /**
     * On the first open only, presents the disclaimer with an accept button and records that the
     * calculator has been opened. The calculator screen is then pushed onto the root stack in the
     * same call.
     */
    public void openFirstIDFragment() {
        if (UIUtility.isIDCalculatorFirstOpen(this)) {
            showIDAboutFragment("file:///android_asset/files/id/id_disclaimer.html", getString(R.string.id_menu_disclaimer), true, false);
            UIUtility.setIDCalculatorFirstOpen(this);
        }

        DMPBaseFragment homeFragment = IDCalculatorFragment.newInstance(IDCalculatorFragment.class, getString(R.string.id_title), new Bundle());
        navigationController.push(homeFragment, true);
    }

    /**
     * Builds an email intent whose subject embeds the current date and time, with the bundled HTML
     * message supplied both as styled text and as raw HTML. The recipient is set only when the
     * configured address is non-empty. If no app can handle the chooser, the exception is only
     * printed.
     */
    public void sendIDFeedback() {
        String titleText = String.format(getString(R.string.id_feedback_title), UIUtility.getDateFormatterWithMonthLettersWithTime().format(new Date()));
        String supportEmailAddress = getString(R.string.id_feedback_email);
        Spanned styledText = Html.fromHtml(IDConditionsManager.getInstance().readStringfromAssets("id_send_feedback_msg.html"));

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, titleText);

        if (supportEmailAddress.length() > 0)
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{supportEmailAddress});

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, styledText);
        emailIntent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, IDConditionsManager.getInstance().readStringfromAssets("id_send_feedback_msg.html"));

        try {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.device_choose_email_client)));
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the DMPNotification observer and destroys the update helper.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        notificationCenter.removeObserver(notificationObserver);
        notificationObserver = null;

        DMPUpdateHelper dmpUpdateHelper = DMPUpdateHelper.getInstance();
        dmpUpdateHelper.destroy();
    }

    /**
     * The root fragment handles back first. The default behaviour runs only when there is no root
     * fragment or its handleBackButton returns false.
     */
    @Override
    public void onBackPressed() {
        FMSFragment fragment = getRootFragment();
        if (fragment == null || !fragment.handleBackButton()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If WEBACTIVITY get closed
        if (requestCode == WEBACTIVITY_REQEST && resultCode == RESULT_OK) {
            // With an OK result from the web activity, a url extra becomes this intent's data and
            // launch resumes. showWelcome without a url changes nothing, and an OK result with
            // neither finishes the activity.
            if (data.getBooleanExtra("showWelcome", false) || data.hasExtra("url")) {
                if (data.hasExtra("url")) {
                    getIntent().setData(Uri.parse(data.getStringExtra("url")));
                    updateLaunchState();
                }
            } else {
                finish();
            }
        }
        // For the login activity, a cancel finishes this activity, and an OK result swaps in a
        // bare intent for this class, dropping any data and extras.
        if (requestCode == LOGIN_ACTIVITY_REQUEST) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            } else if (resultCode == RESULT_OK) {
                setIntent(new Intent(this, DMPMainActivity.class));
            }
        }
    }

    /**
     * Opens search with no prefilled text, so the search fragment gets a null arguments bundle.
     */
    public void showSearchFragment() {
        showSearchFragment(null, false);
    }

    /**
     * Presents a search fragment on the UI thread. A null text gives null arguments; otherwise the
     * text and whether it came from voice search are passed under key_search_text and
     * key_voice_search.
     */
    public void showSearchFragment(final String text, final boolean isVoiceSearch) {
        runOnUiThread(() -> {
            Bundle bundle = null;
            if (text != null) {
                bundle = new Bundle();
                bundle.putString("key_search_text", text);
                bundle.putBoolean("key_voice_search", isVoiceSearch);
            }
            FMSFragment searchFragment = new DMPSearchFragment();
            searchFragment.setArguments(bundle);

            present(searchFragment, true, null);
        });
    }

    /**
     * Once presentation completes, the navigation bar title is replaced by the logo, tinted, 100
     * dp wide with wrap-content height and margins of 2 pixels.
     */
    public void showBrowserFragment(Bundle bundle) {
        final FMSSimpleWebBrowser browserFragment = new FMSSimpleWebBrowser();
        browserFragment.setArguments(bundle);
        present(browserFragment, true, () -> {
            ImageView imageView = new ImageView(DMPMainActivity.this);
            Drawable logo = getResources().getDrawable(R.drawable.dmp_logo);
            imageView.setImageDrawable(logo);
            imageView.setColorFilter(ContextCompat.getColor(DMPMainActivity.this, R.color.fmsTintColor));
            ViewGroup.LayoutParams layoutParams = new ViewGroup.MarginLayoutParams(FMSDevice.dpToPx(DMPMainActivity.this, 100), ViewGroup.LayoutParams.WRAP_CONTENT);
            ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(2, 2, 2, 2);
            imageView.setLayoutParams(layoutParams);
            browserFragment.getNavigationBar().setCustomTitleView(imageView);
        });
    }

    /**
     * Opens the URL in a Custom Tab tinted with the bar colour, outside the fragment stack.
     */
    public void showWebBrowser(Uri url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(getResources().getColor(R.color.fmsBarColor));
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(this, url);
    }

    public void showInternetConnectionError() {
        alertDialogHelper.showErrorMessage(DMPMainActivity.this, getString(R.string.error_time_out), getString(R.string.error_time_out_connection_cant_fatchUpdates));
    }

    /**
     * Shows an activity indicator while the feedback and attachments are sent. On success, a
     * confirmation appears. On failure, an alert shows the error type and description with Retry,
     * which calls this method again with the same feedback and attachments, and Cancel, which does
     * nothing.
     */
    public void sendFeedback(FMSFeedback fmsFeedback, Collection<FMSFeedbackAttachment> fmsFeedbackAttachments) {
        FMSActivityIndicator activityIndicator = new FMSActivityIndicator(this, null, null);
        activityIndicator.show();
        FMSFeedbackSessionController controller = new FMSFeedbackSessionController(null);
        controller.sendFeedback(fmsFeedback, fmsFeedbackAttachments, true, payload -> {
            activityIndicator.hide();
            if (payload.success) {
                alertDialogHelper.showFeedbackSuccessMessage(DMPMainActivity.this);
            } else {
                runOnUiThread(() -> {
                    FMSAlertController alertController = new FMSAlertController(DMPMainActivity.this, payload.error.type, payload.error.description, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                    FMSAlertAction alertActionRetry = new FMSAlertAction(R.string.fms_retry, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, (FMSAlertAction action) -> {
                        sendFeedback(fmsFeedback, fmsFeedbackAttachments);
                    });
                    alertController.addAction(alertActionRetry);

                    FMSAlertAction alertActionCancel = new FMSAlertAction(R.string.fms_cancel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null);
                    alertController.addAction(alertActionCancel);
                    alertController.show();
                });
            }
        });
    }

    /**
     * Looks up the custom skill for the document. When one is found, it is pushed on the given
     * controller, or on the root stack if that is null. When none is found, an alert is shown and
     * onDismiss, if given, runs after its OK button.
     */
    public void openDHACustomSkill(DMPCustomDocument doc, Runnable onDismiss, FMSNavigationController controller) {
        DHACustomSkill customSkill = DMPApplication.getInstance().getDHACustomSkill(doc);
        if (customSkill != null) {
            DHACustomSkillsFragment frag = new DHACustomSkillsFragment();
            frag.setCustomSkill(customSkill);
            if (controller == null) {
                controller = getNavigationController();
            }
            controller.push(frag, true);
        } else {
            FMSAlertController alert = new FMSAlertController(
                    this,
                    R.string.dmp_custom_document_failed_title,
                    R.string.dmp_custom_document_failed_message,
                    FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            alert.addAction(new FMSAlertAction(
                    R.string.fms_ok,
                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                    unused -> {
                        if (onDismiss != null) {
                            onDismiss.run();
                        }
                    }));
            alert.show();
        }
    }

    /**
     * Returns silently if the document's id is in the category exclusions. Otherwise type 1 opens
     * an article, 128 a custom document through openDHACustomSkill, and any other type a general
     * document fragment. The fragment is pushed on the given controller, or on the root stack when
     * that is null.
     */
    public void openDocumentWithAnchorTitleAndSearchTerm(DMPDocumentId documentId, String anchorOrToCall, String title, String searchTerm, boolean anchorIsToCall, FMSNavigationController navigationController) {
        if (DMPApplication.getInstance().getCategoryExclusions().contains(documentId.getSyvirexId())) {
            return;
        }

        // Non-guest opens feed the feedback prompt tracker, throttled by two stored timestamps. An
        // open counts only when the older slot is more than two hours (7,200,000 ms) old, and that
        // slot becomes now. Example: slots at now minus 3 h and now minus 1 h, so slot 0 becomes
        // now; fifty minutes later slot 1 passes two hours and is replaced. At most two opens
        // therefore count in any two-hour window.
        if (!accountHelper.isItGuestAccessAccount()) {
            Uri uri = FMSFeedbackPromptTracker.getUri();
            long x = FMSPreferences.preferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, kFeedbackTrackerMs0);
            long y = FMSPreferences.preferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, kFeedbackTrackerMs1);
            long now = System.currentTimeMillis();
            long pad = 1000 * 60 * 60 * 2; // two hours in milliseconds
            if ((x < (now - pad)) || (y < (now - pad))) {
                if (x < y) {
                    FMSPreferences.setPreferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, kFeedbackTrackerMs0, now);
                } else {
                    FMSPreferences.setPreferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, kFeedbackTrackerMs1, now);
                }
                FMSFeedbackPromptTracker fbpTracker = FMSFeedbackPromptTracker.feedbackPromptTrackerWithURL(uri);
                // When incrementTrackingCount returns true, the prompt activity starts 300 ms
                // later with the tracker's URI; an exception while posting is only printed.
                if (fbpTracker.incrementTrackingCount()) {
                    try {
                        new Handler().postDelayed(() -> {
                            Intent intent = new Intent(this, FMSPromptForFeedbackActivity.class);
                            intent.putExtra("uri", uri.toString());
                            startActivity(intent);
                        }, 300);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("docId", documentId.getPackedId());
        bundle.putString("contentId", documentId.getContentId());
        bundle.putString("syvirexId", documentId.getSyvirexId());
        // anchorIsToCall decides whether the string is stored as javascriptToCall or as
        // anchorName. A null anchor, title or search term is simply left out of the bundle.
        if (anchorOrToCall != null) {
            if (anchorIsToCall) {
                bundle.putString("javascriptToCall", anchorOrToCall);
            } else {
                bundle.putString("anchorName", anchorOrToCall);
            }
        }
        if (title != null) {
            bundle.putString("title", title);
        }
        if (searchTerm != null) {
            bundle.putString("searchTerm", searchTerm);
        }

        // A Sentry breadcrumb records the opened title; a null title is concatenated as the text
        // null.
        Breadcrumb breadcrumb = new Breadcrumb();
        breadcrumb.setLevel(SentryLevel.INFO);
        breadcrumb.setCategory("topic");
        breadcrumb.setMessage("Opened Topic " + title + ".");
        Sentry.addBreadcrumb(breadcrumb);

        DMPBaseFragment fragment;
        if (documentId.getType() == 1) {
            // article
            fragment = DMPBaseFragment.newInstance(DMPArticleFragment.class, "", bundle);
        } else if (documentId.getType() == 128) {
            // custom DHA document
            Set<DMPCustomDocument> customDocuments = DMPApplication.getInstance().getCustomDocuments();
            // Custom documents are matched by syvirex id. With no set, or no match, the method
            // returns without opening anything.
            if (customDocuments == null) {
                return;
            }
            Iterator<DMPCustomDocument> it = customDocuments.iterator();
            while (it.hasNext()) {
                DMPCustomDocument doc = it.next();
                if (doc.documentId().getSyvirexId().equals(documentId.getSyvirexId())) {
                    openDHACustomSkill(doc, null, navigationController);
                    return;
                }
            }
            return;
        } else {
            fragment = DMPBaseFragment.newInstance(DMPDocumentFragment.class, "", bundle);
        }
        FMSNavigationController activeNavigationController = (navigationController == null) ? getNavigationController() : navigationController;
        activeNavigationController.push(fragment, true);
    }

    /**
     * Same pattern as the ID calculator: the about page is presented on the first open only and
     * the flag recorded, then the calculator home is pushed onto the root stack.
     */
    public void openFirstEDDFragment() {
        if (com.zalnolin.acog.eddcalculator.utils.UIUtility.isEddCalculatorFirstOpen(this)) {
            showEDDAboutFragment("edd_about", true);
            com.zalnolin.acog.eddcalculator.utils.UIUtility.setEddCalculatorFirstOpen(this);
        }

        DMPBaseFragment homeFragment = EDDHomeFragment.newInstance(EDDHomeFragment.class, getString(R.string.edd_calc_home_title), new Bundle());
        navigationController.push(homeFragment, true);
    }

    public void showEDDAboutFragment(String htmlContent, boolean showAcceptButton) {
        String url = "file:///android_asset/files/edd/" + htmlContent + ".html";
        String analyticFilter = htmlContent + "_show";
        EDDAboutFragment eddAboutFragment = new EDDAboutFragment();
        eddAboutFragment.setUrl(url);
        eddAboutFragment.setFullscreen(showAcceptButton);
        present(eddAboutFragment, true, null);

        FMSAnalyticsManager.addEntry(analyticFilter);
    }

    /**
     * Reads a document id string from the default content set's metadata table and opens that
     * document on the root stack. Nothing opens if the key is absent or the built id packs to 0,
     * and the cursor is closed once read.
     */
    public void showEDDCommitteeOpinion() {
        FMSAnalyticsManager.addEntry("edd_opinion_shown");
        String contentId = DMPApplication.getInstance().getDefaultContentId();
        DMPSQLiteDatabaseManager db = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);
        String syvirexId = null;
        Cursor cursor = db.executeRequest("select value from metadata where key=?", new String[]{"co700_mobl_id"});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                syvirexId = cursor.getString(0);
            }
            cursor.close();
        }
        if (syvirexId != null) {
            DMPDocumentId documentId = new DMPDocumentId(contentId, syvirexId);
            if (documentId.getPackedId() != 0) {
                openDocumentWithAnchorTitleAndSearchTerm(documentId, null, null, null, false, null);
            }
        }
    }

    /**
     * Pushes a results screen holding the result and the conditions listener onto the root stack
     * field, which must already exist.
     */
    public void showIDResultsFragment(IDResultItem resultItem, IDConditionsFragment.OnConditionsListener listener) {
        IDResultFragment resultFragment = (IDResultFragment) IDResultFragment.newInstance(IDResultFragment.class, getString(R.string.id_title), new Bundle());
        resultFragment.setResultItem(resultItem);
        resultFragment.setListener(listener);
        navigationController.push(resultFragment, true);
    }

    /**
     * Presents, rather than pushes, an about page set up with the accept button and HTML rendering
     * as requested.
     */
    public void showIDAboutFragment(String url, String title, boolean showAccept, boolean useHtml) {
        IDAboutFragment aboutFragment = new IDAboutFragment();
        aboutFragment.setUrl(url);
        aboutFragment.setTitle(title);
        aboutFragment.setShowAccept(showAccept);
        aboutFragment.setShowHtml(useHtml);
        present(aboutFragment, true, null);
    }

    public void showIDConditionsDialogFragment(IDConditionsFragment.OnConditionsListener listener) {
        IDConditionsFragment conditionsDialogFragment = new IDConditionsFragment();
        conditionsDialogFragment.setListener(listener);
        present(conditionsDialogFragment, true, null);
    }

    /**
     * Marks a login as in progress at once, then on the UI thread presents a login fragment with
     * guest access disabled, on the given controller or the root one. Success clears the flag and
     * then runs the completion, if any.
     */
    public void requestLogin(Runnable completionRunnable, FMSNavigationController nav) {
        final FMSNavigationController activeNavigationController = (nav == null) ? getNavigationController() : nav;
        isLoggingIn = true;
        runOnUiThread(() -> {
            ACOGAuthenticationFragment loginFragment = new ACOGAuthenticationFragment();
            Bundle args = new Bundle();
            args.putBoolean("disableGuestAccess", true);
            loginFragment.setArguments(args);
            loginFragment.setSuccessRunnable(() -> {
                isLoggingIn = false;
                if (completionRunnable != null) {
                    completionRunnable.run();
                }
            });
            activeNavigationController.present(loginFragment, true, null);
        });
    }

    /**
     * On each resume: for an expired account in MAIN with no alert yet, tries to renew the session
     * by the last used method and shows the expiry alert if renewal fails. It then applies the
     * managed app restrictions (enterprise token, storage option and CME button) and restyles the
     * system bars.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Hides any spinner still showing, such as one left by auth0WebAuth.
        activityIndicator.hide();
        
        if (launchState == MAIN && expiryAlertController == null && accountHelper.isAccountExpired()) {
            // Shared failure handler. scopesMissing true selects the missing-scopes texts and
            // false the session-expired ones. Its OK button logs out and restarts; if the window
            // token is no longer valid, showing throws and the logout happens without the alert.
            // It hops to the UI thread because the network login calls it from a worker thread.
            DMPApigeeNetworkLoginFailureCallback showExpiredAlert = (scopesMissing) -> {
                runOnUiThread(() -> {
                    int titleId = scopesMissing ? R.string.dmp_auth0_required_scopes_missing_title : R.string.dmp_session_expired_title;
                    int messageId =  scopesMissing ? R.string.dmp_auth0_required_scopes_missing_message : R.string.dmp_session_expired_message;
                    expiryAlertController = new FMSAlertController(DMPMainActivity.this, titleId, messageId, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                    FMSAlertAction alertAction = new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, (FMSAlertAction action) -> {
                        FMSLog.i("Calling logOut because the session expired.");
                        logOut(true);
                    });
                    expiryAlertController.addAction(alertAction);
                    try {
                        expiryAlertController.show();
                    } catch (WindowManager.BadTokenException e) {
                        FMSLog.i("Calling logOut because the session expired and we had a bad window token.");
                        logOut(true);
                    }
                });
            };

            // The last authentication tab decides the renewal route: tab type 1 uses the network
            // login, and any other uses the Auth0 refresh, or the MDX refresh when there is no
            // Auth0 token.
            String lastAuthMethod = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, DMPAuthenticationFragment.kLastAuthenticationTabType);
            // tab type 1 is IP authentication
            if (lastAuthMethod.contentEquals(DMPAuthenticationFragment.tabTypeToString(1))) {
                attemptApigeeNetworkLogin(() -> {FMSLog.i("Successfully re-authenticated with apigee IP auth");}, showExpiredAlert);
            } else {
                final String currentAuth0AccessToken = accountHelper.getAuth0AccessToken();
                if (!TextUtils.isEmpty(currentAuth0AccessToken)) {
                    DMPConfig.Auth0 auth0 = DMPConfig.getInstance().getAuth0();
                    Auth0 auth0Instance = new Auth0(auth0.clientId, auth0.domain);
                    AuthenticationAPIClient authenticationAPIClient = new AuthenticationAPIClient(auth0Instance);
                    SecureCredentialsManager credentialsManager = new SecureCredentialsManager(
                            this,
                            authenticationAPIClient,
                            new SharedPreferencesStorage(this)
                    );
                    // Same refresh as in updateLaunchState, except that success does not re-run
                    // the state machine and failure shows the expiry alert instead of logging out
                    // straight away. Missing valid credentials also show the alert, while being
                    // offline does nothing.
                    if (credentialsManager.hasValidCredentials()) {
                        if (FMSUtils.isOnline()) {
                            telemetry.addTelemetryEntry(kEventRefreshAuth0CredsFromManager);
                            credentialsManager.getCredentials(new Callback<Credentials, CredentialsManagerException>() {
                                @Override
                                public void onSuccess(Credentials credentials) {
                                    String refreshToken = credentials.getRefreshToken();
                                    if (TextUtils.isEmpty(refreshToken)) {
                                        FMSLog.e("empty refresh token: ");
                                    } else {
                                        FMSLog.i("received a new refresh token");
                                        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kRefreshToken, refreshToken);
                                    }

                                    String accessToken = credentials.getAccessToken();
                                    if (!accessToken.isEmpty()) {
                                        DMPJWT dmpjwt = new DMPJWT(accessToken);
                                        Calendar c = Calendar.getInstance() ;
                                        long expiresMs = c.getTimeInMillis() + (1000L * 60 * 60 * 24 * 90);
                                        Date accessTokenExpiry = dmpjwt.getExpiresAt();
                                        if (accessTokenExpiry != null) {
                                            expiresMs = accessTokenExpiry.getTime();
                                            FMSLog.i("Access token expires at " + FMSDate.stringFromDate(accessTokenExpiry));
                                        }

                                        JsonObject selectedProfile = dmpjwt.getSelectedProfile();
                                        String custId = "";
                                        try {
                                            JsonElement custIdJsonElement = selectedProfile.get("custId");
                                            custId = custIdJsonElement.getAsString();
                                        } catch (Throwable t) {
                                            FMSLog.e("Error while getting the custId.", t);
                                        };
                                        String idToken = idToken(credentials);
                                        logMobileAuthenticationSucceededEvent(currentAuth0AccessToken, accessToken, idToken, "refresh");

                                        accountHelper.updateAuthentication(custId, expiresMs, accessToken, idToken, accountHelper.getAuthMethod());
                                    } else {
                                        FMSLog.e("SecureCredentialsManager.getCredentials() succeeded, but there was no access token.");
                                    }
                                }

                                @Override
                                public void onFailure(CredentialsManagerException exception) {
                                    HashMap<String, String> details = new HashMap<String, String>();
                                    Throwable cause = exception.getCause();
                                    if (cause instanceof AuthenticationException) {
                                        AuthenticationException a0Error = (AuthenticationException)cause;
                                        final String errorCode = a0Error.getCode() ;
                                        final String errorDescription = a0Error.getDescription() ;
                                        details.put("error", errorDescription);
                                        details.put("error_code", errorCode);
                                    } else {
                                        details.put("error", exception.getMessage());
                                    }
                                    FMSApplication fmsApplication = FMSApplication.getInstance();
                                    details.put("build_version", fmsApplication.getVersionName()+"-"+fmsApplication.getVersionCode());
                                    telemetry.addTelemetryEntry(kEventAuth0RefreshFailed, details);

                                    FMSLog.e("onResume: SecureCredentialsManager.getCredentials() failed", exception);
                                    FMSLog.e("Error message: " + details.get("error"));

                                    logMobileAuthenticationFailedEvent(currentAuth0AccessToken, "onResume: SecureCredentialsManager.getCredentials() failed", "refresh");

                                    showExpiredAlert.run(false);
                                }
                            });
                        } else {
                            FMSLog.i("Not attempting to refresh the token because we appear to be offline.");
                        }
                    } else {
                        showExpiredAlert.run(false);
                    }
                } else {
                    // Without an Auth0 token, a stored MDX access and refresh token pair is
                    // refreshed on a new thread with a form-encoded refresh grant. Only a
                    // successful HTTP response updates the account helper; every error is dropped
                    // silently, with no alert.
                    final String mdxAccessToken = accountHelper.getMDXAccessToken();
                    final String mdxRefreshToken = accountHelper.getMDXRefreshToken();
                    if (!TextUtils.isEmpty(mdxAccessToken) && !TextUtils.isEmpty(mdxRefreshToken)) {
                        // try to refresh mdx token
                        new Thread(() -> {
                            Request.Builder requestBuilder = new Request.Builder();
                            requestBuilder.url(getString(R.string.mdx_access_token_url));
                            requestBuilder.addHeader("Authorization", getString(R.string.mdx_auth_header));
                            String mdxFormBody = RFC6749AccessTokenRequest.refreshWithToken(mdxRefreshToken).formEncodeBody();
                            requestBuilder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), mdxFormBody));
                            Request mdxRequest = requestBuilder.build();
                            OkHttpClient okHttpClient = FMSApplication.getInstance().sharedHttpClient();
                            try {
                                Response response = okHttpClient.newCall(mdxRequest).execute();
                                if (response.isSuccessful()) {
                                    final String responseString;
                                    // try-with-resources closes the response body once it has been
                                    // read into a string.
                                    try (ResponseBody responseBody = response.body()) {
                                        responseString = responseBody.string();
                                    }
                                    RFC6749AccessTokenResponse mdxTokenResponse = new Gson().fromJson(responseString, RFC6749AccessTokenResponse.class);
                                    DMPAccountHelper.getInstance().updateMDXAuthentication(mdxTokenResponse.accessToken, mdxTokenResponse.refreshToken);
                                }
                            } catch (Exception e) {
                                // ignore token refresh errors
                            }
                        }).start();
                    }
                }
            }
        }

        // The managed application restrictions bundle is read again on every resume, so
        // configuration changes apply without a restart.
        RestrictionsManager restrictionsManager = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle restrictions = restrictionsManager.getApplicationRestrictions();

        final String fmstoken = restrictions.getString("fmstoken");
        if (fmstoken != null) {
            // The token is revalidated when it differs from the last accepted one, or when it
            // matches but the stored Auth0 token expires within an hour. Example: an expiry at now
            // plus 30 minutes is before now plus 3,600,000 ms, so the token is sent again; an
            // expiry two hours away is not.
            boolean didTokensChange = !(fmstoken.contentEquals(oldEnterpriseToken));

            if (!didTokensChange) {
                // make sure the enterprise access token we currently have is
                // not going to expire in the near future.
                String token = accountHelper.getAuth0AccessToken();
                if (!TextUtils.isEmpty(token)) {
                    DMPJWT fmstokenJwt = new DMPJWT(token);
                    Date expires = fmstokenJwt.getExpiresAt();
                    if (expires != null) {
                        long now = System.currentTimeMillis();
                        long skew = 1000 * 60 * 60; // skew it by an hour for mobile
                        didTokensChange = expires.before(new Date(now + skew));
                    }
                }
            }

            // Runs only when online. On success, authentication is updated under the method name
            // fmstoken and the token is remembered. A failed attempt leaves oldEnterpriseToken
            // unchanged, so the next resume tries again.
            if (didTokensChange && FMSUtils.isOnline()) {
                final String currentAuth0AccessToken = accountHelper.getAuth0AccessToken();
                String deviceAttId = DeviceInfo.getInstance().getDeviceID();
                DMPValidateLoginTokenRequest request = new DMPValidateLoginTokenRequest(fmstoken, "enterprise", deviceAttId);
                DMPProtocol.sendValidateLoginTokenRequest(request, new DMPValidateLoginTokenResponseListener() {
                    @Override
                    public void validateLoginTokenWasSuccessful(DMPValidateLoginTokenRequest request, DMPValidateLoginTokenResponse response) {
                        FMSLog.i("Successfully re-authenticated with an EMM token");
                        logMobileAuthenticationSucceededEvent(currentAuth0AccessToken, response.access_token, null, "enterprise");
                        accountHelper.updateAuthentication(response, "fmstoken");
                        oldEnterpriseToken = fmstoken;
                    }

                    @Override
                    public void validateLoginTokenDidFail(DMPValidateLoginTokenRequest request, FMSWebserviceCommonResponsePayload errorPayload) {
                        FMSLog.e("Failed to re-authenticate with an EMM token: " + errorPayload.error.description);
                        logMobileAuthenticationFailedEvent(currentAuth0AccessToken, errorPayload.error.description, "enterprise");
                    }
                });
            }
        }


        // Only full and partial are acted on. setStorageOptionFromAppRestrictions then runs on
        // every resume while the restriction stays set.
        String presetStorageOption = restrictions.getString("storage_option") ;
        if (presetStorageOption != null) {
            FMSLog.v("Preset Storage Option: "+presetStorageOption);
            if ((presetStorageOption.equals("full")) || (presetStorageOption.equals("partial"))) {
                setStorageOptionFromAppRestrictions(presetStorageOption);
            }
        }

        // if there is an fmstoken, disable_ce is ALWAYS true, regardless.
        shouldDisableCMEButton = restrictions.getBoolean("disable_ce", false);
        if (fmstoken != null) {
            shouldDisableCMEButton = true;
        }

        // System bar colours are re-applied on each resume. The light or dark icon appearance is
        // set through the root fragment's view, only when that view exists.
        Window window = getWindow();
        int statusBarColor = getResources().getColor(R.color.fmsNavigationBarColor);
        int androidBarColor = getResources().getColor(R.color.fmsToolbarColor);
        window.setStatusBarColor(statusBarColor);
        window.setNavigationBarColor(androidBarColor);

        FMSFragment rootFrag = getRootFragment();
        if (rootFrag != null) {
            View rootView = rootFrag.getView();
            if (rootView != null) {
                WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(rootView);
                if (windowInsetsController != null) {
                    windowInsetsController.setAppearanceLightStatusBars(getResources().getBoolean(R.bool.dmp_light_status_bar));
                    windowInsetsController.setAppearanceLightNavigationBars(getResources().getBoolean(R.bool.dmp_light_android_navigation_bar));
                }
            }
        }
    }

    /**
     * full keeps all asset categories, and any other value, which from onResume means partial,
     * drops images. Both set the database mode to full, suppress the install options screen and
     * ask the update helper to check for updates.
     */
    private void setStorageOptionFromAppRestrictions(String optionName) {
        if (optionName.equals("full")) {
            localAssetCategories.set(AssetCategoriesHelper.ALL_CATEGORIES);
        } else {
            localAssetCategories.set(AssetCategoriesHelper.CATEGORIES_WITHOUT_IMAGE);
        }

        databaseMode.set("full");
        isNeedToShowInstallOptions.set(false);

        DMPUpdateHelper dmpUpdateHelper = DMPUpdateHelper.getInstance();
        dmpUpdateHelper.checkForUpdates();
    }

    /**
     * Fetches a token from the network login URL on a new thread; offline it returns without
     * calling either callback. Both callbacks run on the worker thread. A successful response
     * whose token carries every required scope updates authentication as ip with an empty id token
     * and calls onSuccess. Missing scopes call onFailure(true), and a non-success HTTP code or any
     * exception calls onFailure(false).
     */
    public void attemptApigeeNetworkLogin(final Runnable onSuccess, DMPApigeeNetworkLoginFailureCallback onFailure) {
        if (!FMSUtils.isOnline()) {
            // if we aren't online, we can't do anything with this.
            return;
        }
        FMSLog.i("DMPMainActivity.attemptApigeeNetworkLogin");

        new Thread(() -> {
            Request.Builder requestBuilder = new Request.Builder();
            final String currentAuth0AccessToken = accountHelper.getAuth0AccessToken();
            // Trigger Login:
            Request request = requestBuilder
                    .url(getString(R.string.apigee_network_login_url))
                    .get()
                    .build();

            OkHttpClient okHttpClient = FMSApplication.getInstance().sharedHttpClient();
            try {
                Response response = okHttpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    final String responseString;
                    try (ResponseBody responseBody = response.body()) {
                        responseString = responseBody.string();
                    }

                    JSONObject jsonObject = new JSONObject(responseString);
                    // optString gives an empty string instead of throwing when access_token is
                    // absent.
                    String accessToken = jsonObject.optString("access_token");
                    DMPJWT dmpjwt = new DMPJWT(accessToken);
                    Calendar c = Calendar.getInstance() ;
                    long expiresMs = c.getTimeInMillis() + (1000L * 60 * 60 * 24 * 90);
                    Date accessTokenExpiry = dmpjwt.getExpiresAt();
                    if (accessTokenExpiry != null) {
                        expiresMs = accessTokenExpiry.getTime();
                    }
                    JsonObject selectedProfile = dmpjwt.getSelectedProfile();
                    String custId = "";
                    try {
                        JsonElement custIdJsonElement = selectedProfile.get("custId");
                        custId = custIdJsonElement.getAsString();
                    } catch (Throwable t) {
                        FMSLog.e("Error while getting the custId.", t);
                    };
                    Set<String> scopesReceived = dmpjwt.getScopes();
                    DMPConfig.Auth0 auth0 = DMPConfig.getInstance().getAuth0();
                    boolean requiredScopesFulfilled = true;
                    // A single missing required scope fails the check; an empty requiredScopes
                    // list always passes.
                    for (String requiredScope : auth0.requiredScopes) {
                        if (!scopesReceived.contains(requiredScope)) {
                            requiredScopesFulfilled = false;
                            break;
                        }
                    }
                    if (requiredScopesFulfilled) {
                        FMSLog.i("IP Auth: requiredScopesFulfilled!");
                        logMobileAuthenticationSucceededEvent(currentAuth0AccessToken, accessToken, null, "ip");
                        accountHelper.updateAuthentication(custId, expiresMs, accessToken, "", "ip");
                        onSuccess.run();
                    } else {
                        logMobileAuthenticationFailedEvent(currentAuth0AccessToken, "Required scopes were not fulfilled.", "ip");
                        onFailure.run(true);
                    }
                } else {
                    logMobileAuthenticationFailedEvent(currentAuth0AccessToken, "Request failed:" + response.code(), "ip");
                    onFailure.run(false);
                }
            } catch (Exception e) {
                logMobileAuthenticationFailedEvent(currentAuth0AccessToken, "Request failed due to an exception", "ip");
                onFailure.run(false);
            }
        }).start();
    }

    /**
     * Auth0 account object built lazily by auth0WebAuth and reused for later browser logins.
     */
    private Auth0 auth0;
    /**
     * Set while a forced or requested ACOG login is showing. forceLoginIfNecessary returns true
     * immediately while it is set, and the login fragments' success runnables clear it.
     */
    private boolean isLoggingIn;

    /**
     * Runs the Auth0 browser login; offline it returns at once. The prompt is written into the
     * caller's parameter map. A prompt of login is logged as login, and any other prompt as
     * location-switch. The connection is restricted only when a connection type is given.
     */
    public void auth0WebAuth( String auth0ConnectionType, String auth0Prompt, HashMap<String, Object> auth0Parameters) {
        if (!FMSUtils.isOnline()) {
            // if we aren't online, we can't do anything with this.
            return;
        }
        FMSLog.i("DMPMainActivity.auth0WebAuth");
        DMPApplication application = DMPApplication.getInstance();
        activityIndicator.show();
        DMPConfig.Auth0 auth0 = DMPConfig.getInstance().getAuth0();
        if (this.auth0 == null) {
            this.auth0 = new Auth0(auth0.clientId, auth0.domain);
        }
        auth0Parameters.put("prompt", auth0Prompt);
        String desiredAuthMethod = (auth0Prompt.equals("login"))?"login":"location-switch";
        final String currentAuth0AccessToken = accountHelper.getAuth0AccessToken();
        AuthenticationAPIClient authenticationAPIClient = new AuthenticationAPIClient(this.auth0);
        SecureCredentialsManager credentialsManager = new SecureCredentialsManager(this, authenticationAPIClient, new SharedPreferencesStorage(this));
        WebAuthProvider.Builder wab = WebAuthProvider.login(this.auth0)
                .withScheme(getString(R.string.auth0_scheme))
                .withParameters(auth0Parameters)
                .withScope(auth0.scope)
                .withAudience(auth0.audience)
                ;

        if (auth0ConnectionType != null) {
            wab = wab.withConnection(auth0ConnectionType);
        }

        wab.start(this, new Callback<Credentials, AuthenticationException>() {
            @Override
            public void onFailure(AuthenticationException exception) {
                logMobileAuthenticationFailedEvent(currentAuth0AccessToken, exception.getMessage(), desiredAuthMethod);
                DMPMainActivity.this.runOnUiThread(() -> {
                    activityIndicator.hide();
                    Toast.makeText(DMPMainActivity.this, "Error: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
                    FMSLog.e("Auth0 error occurred", exception);
                });
            }

            // Whether or not the scopes pass, the last tab type is set to standard login and the
            // state machine runs again on the UI thread. When the scopes pass, the authentication
            // is stored as pua, the token's profile is selected, and the home screen and menu are
            // refreshed; when they do not, only an alert is shown.
            @Override
            public void onSuccess(Credentials credentials) {
                String refreshToken = credentials.getRefreshToken();
                if (TextUtils.isEmpty(refreshToken)) {
                    FMSLog.e("empty refresh token");
                } else {
                    FMSLog.i("received a new refresh token");
                    FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kRefreshToken, refreshToken);
                }
                String accessToken = credentials.getAccessToken();
                DMPJWT dmpjwt = new DMPJWT(accessToken);
                Calendar c = Calendar.getInstance() ;
                long expiresMs = c.getTimeInMillis() + (1000L * 60 * 60 * 24 * 90);
                Date accessTokenExpiry = dmpjwt.getExpiresAt();
                if (accessTokenExpiry != null) {
                    expiresMs = accessTokenExpiry.getTime();
                }
                DMPConfig.Auth0 auth0 = DMPConfig.getInstance().getAuth0();

                JsonObject selectedProfile = dmpjwt.getSelectedProfile();
                String custId = "";
                try {
                    JsonElement custIdJsonElement = selectedProfile.get("custId");
                    custId = custIdJsonElement.getAsString();
                } catch (Throwable t) {
                    FMSLog.e("Error while getting the custId.", t);
                };
                Set<String> scopesReceived = dmpjwt.getScopes();
                boolean requiredScopesFulfilled = true;
                for (String requiredScope : auth0.requiredScopes) {
                    if (!scopesReceived.contains(requiredScope)) {
                        requiredScopesFulfilled = false;
                        break;
                    }
                }
                if (requiredScopesFulfilled) {
                    FMSLog.i("Auth0: requiredScopesFulfilled!");
                    String idToken = idToken(credentials);
                    logMobileAuthenticationSucceededEvent(currentAuth0AccessToken, accessToken, idToken, desiredAuthMethod);
                    accountHelper.updateAuthentication(custId, expiresMs, accessToken, idToken, "pua");
                    application.setSelectedProfile(selectedProfile);
                    DMPMainActivity.this.runOnUiThread(() -> {
                        updateHomeFragment();
                        profileDidChange();
                    });
                } else {
                    logMobileAuthenticationFailedEvent(currentAuth0AccessToken, "required scopes weren't fulfilled", desiredAuthMethod);
                    DMPMainActivity.this.runOnUiThread(() -> {
                        FMSAlertController missingRequiredAuth0ScopesAlert = new FMSAlertController(DMPMainActivity.this,
                                R.string.dmp_auth0_required_scopes_missing_title,
                                R.string.dmp_auth0_required_scopes_missing_message,
                                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                        FMSAlertAction alertAction = new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null);
                        missingRequiredAuth0ScopesAlert.addAction(alertAction);
                        missingRequiredAuth0ScopesAlert.show();
                    });
                }
                // tab type 0 is the standard login
                FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, DMPAuthenticationFragment.kLastAuthenticationTabType, DMPAuthenticationFragment.tabTypeToString(0));
                DMPMainActivity.this.runOnUiThread(() -> {
                    DMPMainActivity.this.updateLaunchState();
                    activityIndicator.hide();
                });

                // Credentials are saved to the manager on a minimum-priority thread after a
                // two-second sleep. An interrupted sleep just saves sooner, and a failed save is
                // only logged; the account helper has already been updated above.
                Thread saveCredentialsThread = new Thread(() -> {
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        // nothing
                    }
                    try {
                        credentialsManager.saveCredentials(credentials);
                        FMSLog.i("credentialsManager.saveCredentials() succeeded.");
                    } catch (Throwable t) {
                        FMSLog.e("credentialsManager.saveCredentials() failed.", t);
                    }
                });
                saveCredentialsThread.setPriority(Thread.MIN_PRIORITY);
                saveCredentialsThread.start();
            }
        });
    }

    /**
     * Drops the cached placeholders so the home fragment's updateUI rebuilds them from the current
     * content ids. Does nothing unless the root stack's first fragment is a DMPHomeFragment.
     */
    void updateHomeFragment() {
        List<FMSFragment> fragmentList = getNavigationController().getFragments();
        if (!fragmentList.isEmpty()) {
            FMSFragment fragment = fragmentList.get(0);
            if (fragment instanceof DMPHomeFragment) {
                DMPHomeFragment homeFragment = (DMPHomeFragment) fragment;
                // force placeholders to rebuild.
                homeButtonPlaceholders = null;
                homeFragment.updateUI();
            }
        }
    }

    /**
     * Cache for getHomeButtonPlaceholders; null means the list is rebuilt on the next call.
     */
    private ArrayList<DMPHomeButtonPlaceholder> homeButtonPlaceholders = null;

    /**
     * Builds the home button list from files/home_buttons.json once and caches it. Non-category
     * buttons are added when their content id is installed. A category becomes one folded
     * standalone button when any group in only-wrap-if-content-set-available is fully installed.
     * Otherwise it is added, followed by each installed item, only if its own content-id is
     * installed. Example: groups [[a, b], [c]] with ids a and c installed: the first group fails
     * and the second passes, so the category is folded.
     */
    public ArrayList<DMPHomeButtonPlaceholder> getHomeButtonPlaceholders() {
        if (homeButtonPlaceholders == null) {
            homeButtonPlaceholders = new ArrayList<>();
            String jsonString = DMPStorageHelper.getStringFromAssetsFile(this, "files/home_buttons.json");
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                int size = jsonArray.length();
                Set<String> contentIds = DMPApplication.getInstance().getContentIds();
                for (int i = 0; i < size; ++i) {
                    JSONObject button = jsonArray.getJSONObject(i);
                    String buttonType = button.getString("type");
                    boolean isStandaloneButton = true;
                    if (buttonType.equals("category")) {
                        isStandaloneButton = false;
                        JSONArray ifContentSetsAreAvailable = button.optJSONArray("only-wrap-if-content-set-available");
                        if (ifContentSetsAreAvailable != null) {
                            int waisSize = ifContentSetsAreAvailable.length();
                            for (int waisIndex = 0; waisIndex < waisSize; ++waisIndex) {
                                JSONArray ifSet = ifContentSetsAreAvailable.optJSONArray(waisIndex);
                                if (ifSet != null) {
                                    int planetSize = ifSet.length();
                                    Set<String> planetsAvailable = new HashSet<>();
                                    for (int planetIndex = 0; planetIndex < planetSize; ++planetIndex) {
                                        planetsAvailable.add(ifSet.getString(planetIndex));
                                    }
                                    // Every id listed in the group must be installed; an empty
                                    // group would pass containsAll.
                                    if (contentIds.containsAll(planetsAvailable)) {
                                        // every content set of this group is available
                                        isStandaloneButton = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    DMPHomeButtonPlaceholder placeholder = new DMPHomeButtonPlaceholder(button);
                    if (isStandaloneButton) {
                        if (buttonType.equals("category")) {
                            placeholder.isAFoldedCategory = true;
                        }
                        // Folded categories are still left out when the placeholder's own content
                        // id is not installed.
                        if (contentIds.contains(placeholder.contentId)) {
                            homeButtonPlaceholders.add(placeholder);
                        }
                    } else {
                        String selectedContentId = button.getString("content-id");
                        if (contentIds.contains(selectedContentId)) {
                            homeButtonPlaceholders.add(placeholder);
                            JSONArray subButtons = button.getJSONArray("items");
                            int subSize = subButtons.length();
                            for (int j = 0; j < subSize; ++j) {
                                JSONObject subButton = subButtons.getJSONObject(j);
                                placeholder = new DMPHomeButtonPlaceholder(subButton);
                                if (contentIds.contains(placeholder.contentId)) {
                                    homeButtonPlaceholders.add(placeholder);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // nothing, no buttons will appear.
            }
        }

        // A JSON error stops the parse. Placeholders added before it stay in the cached list, so a
        // malformed entry hides that button and every later one.
        return homeButtonPlaceholders;
    }

    /**
     * Delegates to the superclass unchanged.
     */
    @Override
    public void present(FMSFragment fragment, boolean animated, Runnable completion) {
        super.present(fragment, animated, completion);
    }

    /**
     * Sends the mobile-auth-succeeded telemetry. duration is the minutes since the previous
     * token's expiry plus a 30 second allowance, truncated toward zero: a token expired 5 minutes
     * ago gives (300,000 + 30,000) / 60,000 = 5, and one expiring in 10 minutes gives -570,000 /
     * 60,000 = -9. A valid new access token adds the auth methods and the profile's customer,
     * group and profile ids; a valid id token adds user_id.
     */
    public static void logMobileAuthenticationSucceededEvent(String currentAuth0AccessToken, String newAccessToken, String idToken, String type) {
        DMPJWT dmpjwtAccessToken = new DMPJWT(newAccessToken);
        DMPJWT dmpjwtIdToken = new DMPJWT(idToken);
        HashMap<String, String> details = new HashMap<>();
        if (!TextUtils.isEmpty(currentAuth0AccessToken)) {
            DMPJWT dmpjwtCurrentAccessToken = new DMPJWT(currentAuth0AccessToken);
            if (dmpjwtCurrentAccessToken.isValidToken()) {
                Date expiresAt = dmpjwtCurrentAccessToken.getExpiresAt();
                long expiryDatetime = expiresAt.getTime();
                // adds a 30 second allowance
                long durationMs = ((System.currentTimeMillis() + 30000L) - expiryDatetime);
                long durationMinutes = durationMs / 60000;
                details.put("duration", String.valueOf(durationMinutes));
            }
        }
        if (dmpjwtAccessToken.isValidToken()) {
            String authMethodPrimary = dmpjwtAccessToken.getAuthMethodPrimary();
            String authMethodSecondary = dmpjwtAccessToken.getAuthMethodSecondary();
            JsonObject selectedProfile = dmpjwtAccessToken.getSelectedProfile();
            String custId = selectedProfile.get("custId").getAsString();
            String groupId = selectedProfile.get("groupId").getAsString();
            String profileId = selectedProfile.get("profileId").getAsString();

            details.put("auth_method_primary", authMethodPrimary);
            details.put("auth_method_secondary", authMethodSecondary);
            details.put("cust_id", custId);
            details.put("group_id", groupId);
            details.put("profile_id", profileId);
        }
        if (dmpjwtIdToken.isValidToken()) {
            String userId = dmpjwtIdToken.getUserId();
            details.put("user_id", userId);
        }
        boolean hasIdToken = dmpjwtIdToken.isValidToken();
        details.put("idtoken", String.valueOf(hasIdToken));
        details.put("type", type);
        DMPTelemetry.getInstance().addTelemetryEntry(kEventMobileAuthenticationSucceeded, details);
    }

    /**
     * Same duration rule as the success event, computed from the token that was current when the
     * attempt began. The reason and type are always recorded, and the previous token is parsed
     * even when it is empty.
     */
    public static void logMobileAuthenticationFailedEvent(String currentAuth0AccessToken, String reason, String type) {
        DMPJWT dmpjwtCurrentAccessToken = new DMPJWT(currentAuth0AccessToken);
        HashMap<String, String> details = new HashMap<>();
        if (dmpjwtCurrentAccessToken.isValidToken()) {
            Date expiresAt = dmpjwtCurrentAccessToken.getExpiresAt();
            long expiryDatetime = expiresAt.getTime();
            // adds a 30 second allowance
            long durationMs = ((System.currentTimeMillis() + 30000L) - expiryDatetime);
            long durationMinutes = durationMs / 60000;
            details.put("duration", String.valueOf(durationMinutes));
        }
        details.put("reason", reason);
        details.put("type", type);
        DMPTelemetry.getInstance().addTelemetryEntry(kEventMobileAuthenticationFailed, details);
    }

    /**
     * Preference keys for the two timestamps that throttle feedback prompt tracking in
     * openDocumentWithAnchorTitleAndSearchTerm.
     */
    private static final String kFeedbackTrackerMs0 = "fmsfeedback-last-track-ms-0";
    private static final String kFeedbackTrackerMs1 = "fmsfeedback-last-track-ms-1";


    /**
     * Preference key where each refresh path stores a non-empty refresh token; in this class it is
     * read back only for failure diagnostics.
     */
    private static final String kRefreshToken = "refreshToken";
    private static final String kEventRefreshAuth0CredsFromManager = "refresh-auth0-creds-from-manager-a";

    private static final String kEventMobileAuthenticationSucceeded = "mobile-auth-succeeded";
    private static final String kEventMobileAuthenticationFailed = "mobile-auth-failed";
    private static final String kEventAuth0RefreshFailed = "auth0-refresh-failed-a";

    /**
     * Launch states in the order the switch in updateLaunchState falls through them; SPLASH, at 0,
     * is also the field's default.
     */
    private static final int SPLASH = 0;
    private static final int TOS = 1;
    private static final int LOGIN = 2;
    private static final int INSTALL_OPTIONS = 3;
    private static final int INSTALL_PROGRESS = 4;
    private static final int MAIN = 5;

    /**
     * Source-only annotation that limits launchState to these constants for lint checks; it has no
     * effect at run time.
     */
    @IntDef({SPLASH, TOS, LOGIN, INSTALL_OPTIONS, INSTALL_PROGRESS, MAIN})
    @Retention(RetentionPolicy.SOURCE)
    private @interface LaunchState {}

    private @LaunchState
    int launchState;

    /**
     * Used only for logging; any value outside the first five reads as MAIN.
     */
    private String launchStateAsString() {
        switch(launchState) {
            case SPLASH:
                return "SPLASH";
            case TOS:
                return "TOS";
            case LOGIN:
                return "LOGIN";
            case INSTALL_OPTIONS:
                return "INSTALL_OPTIONS";
            case INSTALL_PROGRESS:
                return "INSTALL_PROGRESS";
            default:
                return "MAIN";
        }
    }


    /**
     * Reflects the restrictions as of the last resume: true when disable_ce is set or any fmstoken
     * restriction exists.
     */
    public boolean shouldDisableCMEButton() {
        return shouldDisableCMEButton;
    }

    /**
     * Receives the best non-empty recognition result from showVoiceSearchAlert.
     */
    public interface DMPVoiceSearchCompletion {
        void onResults(String searchString);
    }


    /**
     * Running RMS range for the level indicator. As instance fields, the values carry over between
     * voice searches and only ever widen during the activity's life.
     */
    private float rmsMin = 0;
    private float rmsMax = 1;

    /**
     * Without microphone permission, it only requests the permission and returns, so the caller
     * has to invoke it again later. Otherwise it shows an alert with a live transcript and a level
     * indicator and starts listening with partial results enabled.
     */
    public void showVoiceSearchAlert(ViewGroup root, DMPVoiceSearchCompletion completion) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQUEST_CODE);
        } else {
            View view = LayoutInflater.from(this).inflate(R.layout.dmp_speech_to_text, root, false);
            FMSTextView textView = view.findViewById(R.id.textView);
            ImageView rmsIndicator = view.findViewById(R.id.rms_indicator);
            ImageView closeImageView = view.findViewById(R.id.closeImageView);
            FMSAlertController alertController = new FMSAlertController(this,
                    getString(R.string.dmp_voice_search_title),
                    view,
                    FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            alertController.show();

            SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(this);
            Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

            // Online, the stored search language code is used, or en when it is empty. Offline,
            // the default Locale is passed and the offline note is shown.
            String languageCode = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");
            if (languageCode.isEmpty()) {
                languageCode = "en";
            }
            FMSTextView offlineNote = view.findViewById(R.id.offline_note);

            if (FMSUtils.isOnline()) {
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode);
                offlineNote.setVisibility(View.GONE);
            } else {
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault() );
                offlineNote.setVisibility(View.VISIBLE);
            }


            recognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onReadyForSpeech(Bundle bundle) {
                    textView.setHint(R.string.dmp_voice_search_hint);
                }

                @Override
                public void onBeginningOfSpeech() {
                    Log.v("onBeginningOfSpeech", "");
                }

                // Scales the level into 50 to 100 dp across the range seen so far. Example: with
                // the initial range 0 to 1, a reading of 10 widens the max to 10 and gives 10 * 50
                // / 10 + 50 = 100 dp; a later reading of 5 gives 75 dp; a reading of -2 widens the
                // min and gives 50 dp.
                @Override
                public void onRmsChanged(float v) {
                    Log.v("RMS", ""+v);
                    if (v < rmsMin) {
                        rmsMin = v;
                    }
                    if (v > rmsMax) {
                        rmsMax = v;
                    }
                    float boundedV = (v - rmsMin);
                    float area = (rmsMax - rmsMin);
                    float percentage = (boundedV * 50 / area) + 50;
                    float fPixelSize = FMSDevice.dpToPx(DMPMainActivity.this, percentage);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rmsIndicator.getLayoutParams();
                    params.width = (int) fPixelSize;
                    params.height = (int) fPixelSize;
                    rmsIndicator.setLayoutParams(params);
                }

                @Override
                public void onBufferReceived(byte[] bytes) {
                    Log.v("onBufferReceived", "");
                }

                @Override
                public void onEndOfSpeech() {
                    Log.v("onEndOfSpeech", "");
                }

                // Any recognizer error closes the alert without calling the completion.
                @Override
                public void onError(int i) {
                    Log.v("onError", ""+i);
                    textView.setHint(R.string.dmp_voice_search_hint);
                    alertController.dismiss();
                }

                // Only the first, most likely match is used, and only when it is non-empty; the
                // alert closes either way.
                @Override
                public void onResults(Bundle bundle) {
                    ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (matches != null && !matches.isEmpty()) {
                        String bestMatch = matches.get(0);
                        if (!TextUtils.isEmpty(bestMatch)) {
                            textView.setText(bestMatch);
                            textView.setHint(R.string.dmp_voice_search_hint);
                            Log.v("onResults", "" + bestMatch);
                            completion.onResults(bestMatch);
                        }
                    }

                    alertController.dismiss();
                }

                // Shows the top partial match as it arrives; it may be empty.
                @Override
                public void onPartialResults(Bundle bundle) {
                    ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (matches != null && !matches.isEmpty()) {
                        String bestMatch = matches.get(0);
                        textView.setText(bestMatch);
                    }
                }

                @Override
                public void onEvent(int i, Bundle bundle) {
                    Log.v("onEvent", ""+i);
                }
            });

            recognizer.startListening(recognizerIntent);

            // The close button dismisses the alert, then stops and releases the recognizer.
            closeImageView.setOnClickListener(v -> {
                alertController.dismiss();
                recognizer.stopListening();
                recognizer.destroy();
            });
        }
    }
}
