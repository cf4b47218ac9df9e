/*
 * Acts as the process-wide application object. On start it registers analytics consumers,
 * optionally starts Sentry, and moves legacy content files to the default content id. It then
 * caches preference wrappers, runs one-time resets and extracts a bundled script. Account state
 * comes from the stored access token: profiles, the selected profile and the content ids are
 * derived lazily and dropped by accountNameDidChange, which also resets analytics properties and
 * warms the caches. Custom documents, exclusions, topic notes and custom skills share one pattern:
 * read a per-customer JSON cache, then refetch on a background thread through the shared OkHttp
 * client, whose interceptor adds token and location headers. Runnables queued while the app is
 * backgrounded run when it returns to the foreground.
 */
package com.syvirex.dmp;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.syvirex.dmp.data.DHACustomSkill;
import com.syvirex.dmp.data.DMPCustomDocument;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.data.DMPProfileIdentifier;
import com.syvirex.dmp.data.DMPStandardTopicNote;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.fragments.bookmark.DMPHistoryStorage;
import com.syvirex.dmp.data.fragments.device.DeviceInfo;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.data.pref.DMPLongPreference;
import com.syvirex.dmp.updates.DMPUpdateHelper;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.updates.task.DMPUpdateTask;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.syvirex.dmp.utils.notification.BootCompletedReceiver;
import com.syvirex.dmp.utils.notification.DMPChangesNotifier;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;
import com.zalnolin.fmslib.analytics.FMSLogAnalyticsConsumer;
import com.zalnolin.fmslib.analytics.FMSTelemetryAnalyticsConsumer;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackAttachment;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.android.core.SentryAndroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMPApplication extends FMSApplication {

    public static DMPApplication getInstance() {
        // Casts the base-class singleton, so this holds only when the running Application instance
        // is a DMPApplication; any other instance would throw ClassCastException here.
        return (DMPApplication) FMSApplication.getInstance();
    }

    /**
     * Null means not yet loaded; getCustomDocuments fills it from the cache file, and each
     * successful fetch replaces it with a new set. accountNameDidChange resets it to null.
     */
    private HashSet<DMPCustomDocument> customDocuments;
    /**
     * Filled lazily by getProfiles from the access token; null forces the token to be parsed again
     * on the next call.
     */
    private Set<JsonObject> currentProfiles = null;
    /**
     * Comes from the access token in accountNameDidChange or from setSelectedProfile. It decides
     * the per-customer cache folder and the location header on every request.
     */
    private JsonObject selectedProfile = null;
    /**
     * Built lazily by getContentIds with the default id first; setting it to null forces a rebuild
     * from the current token scopes.
     */
    private LinkedHashSet<String> contentIds;
    /**
     * The allowlist of additional content ids, read once from resources and never reset.
     */
    private Set<String> validContentIds;
    /**
     * Null means the app is in the foreground and queued work runs at once; a non-null list,
     * created on entering the background, holds work until processRunnables drains it.
     */
    private ArrayList<Runnable> runnables;
    DMPAccountHelper accountHelper;
    DeviceInfo deviceInfo;

    public static final int PLATFORM_DM = 1;
    public static final int PLATFORM_DMX = 2;
    public static final int PLATFORM_DH = 3;
    public static final int PLATFORM_NRCPLUS = 4;
    public static final int PLATFORM_NURC = 5;
    public static final int PLATFORM_MDX = 6;
    public static final int PLATFORM_ACOG = 7;

    /**
     * Article ids; null means not loaded. Both getCategoryExclusions and the fetch thread in
     * fetchCategoryExclusions assign it.
     */
    HashSet<String> categoryExclusions;
    /**
     * Only stored and returned through the accessors below; nothing in this class reads it
     * otherwise.
     */
    private int systemDarkMode;

    /**
     * These preference wrappers are assigned from DMPDataModule in onCreate and stay null until
     * then.
     */
    DMPBooleanPreference recentUpdateNotifications;
    DMPBooleanPreference needsToShowInstallOptions;
    DMPIntPreference currentOperatingMode;
    DMPBooleanPreference hasRunDynaMed_3_6_2_Before;
    DMPBooleanPreference hasRunDynaMed_4_4_Before;
    DMPIntPreference localAssetCategories;
    DMPLongPreference lastUpdateDateLong;
    DMPLongPreference lastUpdateCheckCall;
    DMPIntPreference newOperatingMode;
    DMPBooleanPreference forceFullDownloadNextUpdate;
    DMPBooleanPreference updateDataDone;
    DMPIntPreference nightMode;
    DMPStorageHelper storageHelper;

    /**
     * Migrates database and control cache data for pre-DMP 3.4 from an empty content ID to the
     * current ID.
     */
    private void migratePreDMP3_4Content() {
        // Legacy data lived under the empty content id. This moves the database, its changes file
        // and each asset category folder under the default id, for example from "" to the value of
        // the content_id resource.
        String contentId = getDefaultContentId();
        DMPDatabaseHelper defaultDatabase = DMPDatabaseHelper.getInstanceForContentId("");
        File oldDatabase = defaultDatabase.getFileToDb();
        // The old database file is the only sign of legacy data. After it is renamed, later
        // launches skip this whole block.
        if (oldDatabase.exists()) {

            // Rename the database and control cache using the current content ID
            DMPDatabaseHelper contentDatabase = DMPDatabaseHelper.getInstanceForContentId(contentId);
            File newDatabase = contentDatabase.getFileToDb();
            oldDatabase.renameTo(newDatabase);
            File oldCache = defaultDatabase.getFileToChangesDb();
            File newCache = contentDatabase.getFileToChangesDb();
            oldCache.renameTo(newCache);

            // Rename any extracted asset using the current content ID
            DMPStorageHelper helper = DMPStorageHelper.getInstance();
            // Runs for every category, including folders that were never extracted, so renameTo
            // may simply do nothing for some of them.
            for (AssetCategories category : AssetCategories.values()) {
                File oldFolder = helper.getCategoryFolderForContentId("", category);
                File newFolder = helper.getCategoryFolderForContentId(contentId, category);
                oldFolder.renameTo(newFolder);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered at the very start of startup, before Sentry, the migration and the first-run
        // steps below.
        FMSAnalyticsManager.getInstance().register(new FMSTelemetryAnalyticsConsumer());
        FMSAnalyticsManager.getInstance().register(new FMSLogAnalyticsConsumer());
        DMPUpdateTask.initHandler();

        // Sentry starts only when the DSN resource is non-empty. Error events and traces are each
        // sampled at 0.1, and every slash is stripped from the release string, so a version string
        // "a/b" is reported as "ab".
        String sentryDsn = getString(R.string.dmp_sentry_dsn);
        if (!TextUtils.isEmpty(sentryDsn)) {
            SentryAndroid.init(this, options -> {
                options.setDsn(sentryDsn);
                options.setDiagnosticLevel(SentryLevel.DEBUG);
                options.setRelease(getFullVersionInfo().replaceAll("/", ""));
                options.setDebug(false);
                options.setEnvironment("live");
                options.setSampleRate(0.1);
                options.setTraceSampling(true);
                options.setTracesSampleRate(0.1);
                options.setEnableAutoSessionTracking(true);
                options.setMaxRequestBodySize(SentryOptions.RequestSize.SMALL);
            });
        }

        // Runs before the first-run reset and asset extraction, so those steps find the database
        // and folders under the current content id rather than the empty one.
        migratePreDMP3_4Content();

        DMPDataModule dataModule = DMPDataModule.getInstance();
        currentOperatingMode = dataModule.provideCurrentOperatingMode();
        recentUpdateNotifications = dataModule.provideRecentUpdateNotifications();
        accountHelper = DMPAccountHelper.getInstance();
        needsToShowInstallOptions = dataModule.provideIsNeedToShowInstallOptions();
        hasRunDynaMed_3_6_2_Before = dataModule.provideHasRunDynaMed_3_6_2_Before();
        hasRunDynaMed_4_4_Before = dataModule.provideHasRunDynaMed_4_4_Before();
        lastUpdateCheckCall = dataModule.provideLastUpdateCheckCall();
        lastUpdateDateLong = dataModule.provideLastUpdateDatePreferences();
        newOperatingMode = dataModule.provideNewOperatingMode();
        forceFullDownloadNextUpdate = dataModule.provideForceFullDownloadNextUpdatePreferences();
        localAssetCategories = dataModule.provideLocalAssetCategories();
        updateDataDone = dataModule.provideUpdateDataDone();
        // Read the same way as the other preferences, from the DMPDataModule singleton fetched
        // again instead of the local dataModule.
        nightMode = DMPDataModule.getInstance().provideNightMode();

        storageHelper = DMPStorageHelper.getInstance();
        deviceInfo = DeviceInfo.getInstance();

        setAppLogTag(getPackageName());

        // False on the first launch that sees this flag. The app logs the user out and, when the
        // resource flag allows, wipes the local content before the flag is set.
        if (!hasRunDynaMed_3_6_2_Before.get()) {
            FMSLog.v("firstRun — logging out");
            accountHelper.makeLogOut();

            if (getResources().getBoolean(R.bool.dmp_reset_on_first_run)) {
                FMSLog.v("resetOnFirstRun");
                
                // The reset covers every content id known from the current token, deleting each
                // database file and every asset category folder so nothing stale survives.
                for (String contentId : getContentIds()) {
                    DMPDatabaseHelper db = DMPDatabaseHelper.getInstanceForContentId(contentId);
                    File dbFile = db.getFileToDb();
                    dbFile.delete();
                    for (AssetCategories cat : AssetCategories.values()) {
                        File catFolder = storageHelper.getCategoryFolderForContentId(contentId, cat);
                        FMSFile.deleteFiles(catFolder);
                    }
                }

                needsToShowInstallOptions.set(true);

                // For .resetOnFirstRun functionality to work properly, the following preferences need to be reset on first run.
                currentOperatingMode.set(0);
                newOperatingMode.set(0);
                lastUpdateCheckCall.set(0);
                lastUpdateDateLong.set(0);
                localAssetCategories.set(0);
                forceFullDownloadNextUpdate.set(true);
                updateDataDone.set(false);
            }
            // Set only after the reset work, so an interrupted first run repeats the logout and
            // reset on the next launch.
            hasRunDynaMed_3_6_2_Before.set(true);
        }

        // A separate one-time flag. The first launch that sees it forces one full download, even
        // when the earlier reset was skipped; on a fresh install both flags end up set.
        if (!hasRunDynaMed_4_4_Before.get()) {
            FMSLog.i("First time running v4.4 — forcing a full update.");
            forceFullDownloadNextUpdate.set(true);
            hasRunDynaMed_4_4_Before.set(true);
        }

        // Deletes leftover timestamp-named files before this launch's script extraction writes
        // into the same database folders.
        cleanupOldIncrementals();

        // Runs on every launch and overwrites dmpsupport.js in each content id's database folder
        // with the bundled copy.
        for (String contentId : getContentIds()) {
            FMSLog.v("Extracting assets for " + contentId);
            extractAssetsForContentId(contentId);
        }

        FMSLog.v("calling accountNameDidChange");
        // Runs the account refresh at startup so the profile, analytics identity, update check and
        // caches match the token already stored.
        accountNameDidChange();

        // When dark mode is supported, the stored night-mode value goes straight to
        // AppCompatDelegate; otherwise the app always uses the light theme.
        if (getResources().getBoolean(R.bool.dmp_supports_dark_mode)) {
            AppCompatDelegate.setDefaultNightMode(nightMode.get());
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    /**
     * Extracts assets from resources to the local storage.
     * @param contentId Where to extract content to.
     */
    private void extractAssetsForContentId(String contentId) {
        try {
            // The target is the content id's database folder, and a missing folder makes the
            // FileOutputStream constructor throw.
            File modifiedJSFile = new File(DMPStorageHelper.getInstance().getDatabaseFolderForContentId(contentId), "dmpsupport.js");

            FileOutputStream fos = new FileOutputStream(modifiedJSFile);
            InputStream is = FMSFile.inputStreamForURL(Uri.parse("file:///android_asset/files/dmpsupport.js"));

            // Any exception from opening or copying is swallowed by the empty catch, so a failed
            // extraction never stops startup.
            FMSFile.copyStream(is, fos);

            is.close();
        } catch (Exception exc) {

        }
    }

    @Override
    public Collection<FMSFeedbackAttachment> getFeedbackAttachments() {
        return deviceInfo.getFeedbackAttachments();
    }

    @Override
    public String getAppId() {
        return getPackageName();
    }

    @Override
    public JSONObject getAdditionalTelemetryInformation() {
        // The preference holds an ordinal, which is turned into an operating-mode value before it
        // is named, so "storage-option" carries the mode's string form.
        int operatingMode = currentOperatingMode.get();
        int newOperatingMode = DMPOperatingMode.operatingModeWithOrdinal(operatingMode);

        JSONObject details = new JSONObject();
        try {
            details.put("storage-option", DMPOperatingMode.modeToString(newOperatingMode));
            details.put("recent-update-notify", recentUpdateNotifications.get() ? "on" : "off");
            String custId = accountHelper.getCustId();
            // The custid key is added only for a non-empty id; a JSON error is printed and
            // whatever was put so far is still returned.
            if (!TextUtils.isEmpty(custId)) {
                details.put("custid", custId);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return details;
    }

    @Override
    public void registerLocalBroadcastReceivers() {
        // Registers with the in-process LocalBroadcastManager for the boot-completed action.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(new BootCompletedReceiver(), new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
    }

    @Override
    public JSONObject getPushNotificationAppData() {
        JSONObject data = new JSONObject();
        try {
            // The flag is sent as the string "1"; the catch only covers the checked JSONException
            // that put declares.
            data.put("support-refresh-content", "1");
        } catch (Exception exc) {

        }
        return data;
    }

    @Override
    public String getNotificationsListURL() {
        String appId = getAppId();
        // Builds "<scheme>://<host>/mobl-notifications/1/<package name>/notifications", with
        // scheme and host both taken from the server_host resource.
        String notificationsListURL = String.format("%s://%s/mobl-notifications/1/%s/notifications", fmsWebServiceProtocol(), fmsWebServiceHostname(), appId);
        FMSLog.i("Registering for notifications with URL: " + notificationsListURL);
        return notificationsListURL;
    }

    @Override
    public boolean applicationDidHandleNotification (RemoteMessage message) {
        // Check if message contains a data payload.
        Map data = message.getData();
        // Logs each data key and value for diagnostics; the loop does nothing when the payload is
        // empty.
        if (!data.isEmpty()) {
            Set<String> keys = data.keySet();
            for (String key : keys) {
                FMSLog.d(key + " -> " + data.get(key));
            }
        }

        // A missing category yields null, which matches neither branch, so the method returns
        // false.
        String category = (String) data.get("category");
        if ("changes".equals(category)) {
            // A "changes" push fans out to the changes notifier of every current content id.
            for (String contentId : getContentIds()) {
                DMPChangesNotifier.getInstanceForContentId(contentId).notifyChanges(this);
            }
            return true;
        } else if ("content".equals(category)) {
            // A "content" push only starts the automatic update check.
            DMPUpdateHelper updateHelper = DMPUpdateHelper.getInstance();
            updateHelper.checkForUpdatesAutomatically();
            return true;
        }
        return false;
    }

    /**
     * Clears account-dependent caches, reloads the selected profile from the access token,
     * updates analytics user properties and checks for updates.
     */
    public void accountNameDidChange() {

        DMPUpdateHelper updateHelper = DMPUpdateHelper.getInstance();

        // Dropping these in-memory copies makes the getters called at the end reload from the new
        // customer's cache folder.
        this.customDocuments = null;
        this.categoryExclusions = null;

        currentProfiles = null;
        selectedProfile = null;

        for (String contentId : getContentIds()) {
            // Removes the zipped cache-category asset for each content id, using the content id
            // set computed before this refresh.
            DMPUpdateHelper.removeZippedAssetForContentId(AssetCategories.AssetCategoryCache.getName(), contentId);
        }

        String token = DMPAccountHelper.getInstance().getAuth0AccessToken();
        DMPJWT jwt = new DMPJWT(token);

        // When the token names a profile, setSelectedProfile sees the same identifier as the one
        // just stored, so it takes its else branch and only rebuilds the content ids; it does not
        // call this method again.
        selectedProfile = jwt.getSelectedProfile();
        if (selectedProfile != null)
            setSelectedProfile(selectedProfile);

        // --------------------------------------------------------------------
        // update app telemetry stats

        DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();

        // The user id from the id token becomes the analytics user id; without an id token it
        // stays null.
        String idToken = accountHelper.getAuth0IdToken();
        String syvirexId = null;
        if (!TextUtils.isEmpty(idToken)) {
            syvirexId = new DMPJWT(idToken).getUserId();
            FMSLog.i("syvirex_pua_id is " + syvirexId);
        }


        // Analytics setup runs only when the resource flag enables it, and any exception inside
        // the block is swallowed so the refresh continues.
        if (getResources().getBoolean(R.bool.dmp_supports_amplitude)) {
            try {
                AmplitudeClient instance = Amplitude.getInstance();
                instance.initialize(this, getString(R.string.dmp_amplitude_api_key), syvirexId);
                instance.setUserId(syvirexId);
                instance.setServerUrl(getString(R.string.dmp_amplitude_server_url));

                JSONObject customerIdProps = new JSONObject();
                // Identity properties come from the selected profile; with no profile only the
                // auth-method keys below are set.
                if (selectedProfile != null) {
                    DMPProfileIdentifier profileIdentifier = profileIdentifierForProfile(selectedProfile);
                    customerIdProps.put("cust_id", profileIdentifier.getCustId());
                    customerIdProps.put("customer_ID", profileIdentifier.getCustId());
                    customerIdProps.put("group_id", profileIdentifier.getGroupId());
                    customerIdProps.put("profile_id", profileIdentifier.getProfileId());
                    customerIdProps.put("interface_id", getString(R.string.dmp_amplitude_interface_id));
                }

                String authMethod = accountHelper.getAuthMethod();
                // For "pua" the stored method is replaced by the token's primary method, and the
                // secondary method is added only when the token has one.
                if (authMethod.equals("pua")) {
                    authMethod = jwt.getAuthMethodPrimary();
                    String authMethodSecondary = jwt.getAuthMethodSecondary();
                    if (authMethodSecondary != null) {
                        customerIdProps.put("auth_method_secondary", authMethodSecondary);
                    }
                } else if (authMethod.equals("guest")) {
                    // In org.json, putting null removes a key, so guest sessions send no customer
                    // id properties at all.
                    customerIdProps.put("cust_id", null);
                    customerIdProps.put("customer_ID", null);
                }
                customerIdProps.put("auth_method_primary", authMethod);

                // Clearing first stops properties of the previous account from lingering when the
                // new set lacks some keys.
                instance.clearUserProperties();
                instance.setUserProperties(customerIdProps);

                Breadcrumb authBreadcrumb = new Breadcrumb();
                authBreadcrumb.setLevel(SentryLevel.INFO);
                authBreadcrumb.setCategory("auth");
                authBreadcrumb.setMessage("Auth with method: " + authMethod + ".");
                Sentry.addBreadcrumb(authBreadcrumb);
            } catch (Exception e) {}
        }

        FMSLog.v("accountNameDidChange: checking for updates");
        // Starts the automatic update check under the new identity, after the profile has been
        // reloaded from the token.
        updateHelper.checkForUpdatesAutomatically();

        // Called for their side effects. When there is no custom documents cache file and the
        // device is online, getCustomDocuments waits for its fetch thread to finish.
        getCustomDocuments();
        getCategoryExclusions();

        // Synchronises history storage for the new account, the same call made when the app enters
        // the background.
        DMPHistoryStorage.getInstance().pushAndPull();
    }

    public JsonObject firstProfile() {
        Set<JsonObject> profiles = getProfiles();
        // Returns the first profile in the set's iteration order, or null when the token has no
        // profiles.
        for (JsonObject profile : profiles) {
            return profile;
        }
        return null;
    }

    public DMPProfileIdentifier profileIdentifierForProfile(JsonObject profile) {
        // custId, groupId and profileId must all be present; a missing key gives a null element,
        // and getAsString then fails.
        JsonElement custIdElem = profile.get("custId");
        JsonElement groupIdElem = profile.get("groupId");
        JsonElement profileIdElem = profile.get("profileId");
        DMPProfileIdentifier profileIdentifier = new DMPProfileIdentifier(custIdElem.getAsString(), groupIdElem.getAsString(), profileIdElem.getAsString());
        return profileIdentifier;
    }

    public String profNumberForProfile(JsonObject profile) {
        // Requires a profNumber key. Its value becomes the x-eis-selected-location request header
        // through getProfNumber.
        JsonElement profNumberElem = profile.get("profNumber");
        String profNumber = profNumberElem.getAsString();
        return profNumber;
    }

    public void setSelectedProfile(JsonObject profile) {
        // Profiles are compared by identifier, not by JSON content. With no previous profile,
        // equals(null) is false, so the first selection always takes the refresh path.
        DMPProfileIdentifier previousProfile = selectedProfile != null ? profileIdentifierForProfile(selectedProfile) : null;
        DMPProfileIdentifier nextProfile = profileIdentifierForProfile(profile);

        // A different identifier stores the profile, drops the content ids and runs the full
        // account refresh; the same identifier only rebuilds the content ids from the current
        // token.
        if (!nextProfile.equals(previousProfile)) {
            selectedProfile = profile;
            contentIds = null;
            accountNameDidChange();
        } else {
            contentIds = null;
            getContentIds();
        }
    }

    public String[] getCustIds() {
        Set<JsonObject> profiles = getProfiles();
        // The LinkedHashSet drops repeated customer ids and keeps first-seen order, so profiles
        // with ids A, A and B give ["A", "B"].
        Set<String> custIds = new LinkedHashSet<>();
        for (JsonObject profile : profiles) {
            JsonElement custIdElem = profile.get("custId");
            custIds.add(custIdElem.getAsString());
        }
        return custIds.toArray(new String[0]);
    }

    public Set<JsonObject> getProfiles() {
        // Parsed once per account; accountNameDidChange resets the field so a new token is read.
        if (currentProfiles == null) {
            String token = DMPAccountHelper.getInstance().getAuth0AccessToken();
            DMPJWT jwt = new DMPJWT(token);
            currentProfiles = jwt.getProfiles();
        }
        return currentProfiles;
    }

    public String getProfNumber() {
        // Null when no profile is selected, in which case the interceptor adds no location header.
        if (selectedProfile != null) {
            return profNumberForProfile(selectedProfile);
        }
        return null;
    }

    private File getUserCacheDirectory() {
        // Without a selected profile, data goes to a shared "cache_unknown" folder.
        String custId = "unknown";

        JsonObject profile = getSelectedProfile();
        if (profile != null) {
            DMPProfileIdentifier profileIdentifier = profileIdentifierForProfile(profile);
            custId = profileIdentifier.getCustId();
        }

        File filesDir = getFilesDir();
        File contentDir = new File(filesDir, getDefaultContentId());
        // The resulting path is <files dir>/<default content id>/cache_<custId>, for example
        // cache_123 for customer id 123, so each customer has separate cached JSON.
        File cacheDir = new File(contentDir, "cache_" + custId);
        // A plain file at this path is removed first, because mkdirs cannot create a directory
        // over it.
        if (cacheDir.exists() && !cacheDir.isDirectory()) {
            cacheDir.delete();
        }
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    private synchronized void fetchCategoryExclusions(String url) {
        // The fetch is skipped when offline, when no access token exists or when the URL is empty.
        // The existing exclusions then stay as they are.
        if (!FMSUtils.isOnline()) {
            return;
        }

        String token = accountHelper.getAuth0AccessToken();
        if (token == null) {
            return;
        }

        if (url.isEmpty()) {
            return;
        }

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.get();
        Request request = builder.build();

        OkHttpClient client = sharedHttpClient();
        // The lock covers only building the request and starting the thread. The thread itself
        // runs after the lock is released and never blocks the caller.
        Thread thread = new Thread(() -> {
            try {
                Response response = client.newCall(request).execute();
                String responseString;
                // The body is read in full and closed before the status is checked, so failed
                // responses release their connection too.
                try (ResponseBody body = response.body()) {
                    responseString = body.string();
                }
                if (response.isSuccessful()) {
                    JSONObject json = new JSONObject(responseString);

                    JSONArray items = json.getJSONArray("items");
                    // A successful response replaces the whole set. Items [{"article":{"id":"x"}}]
                    // give {"x"}, so ids missing from the response disappear.
                    categoryExclusions = new HashSet<>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        JSONObject article = item.getJSONObject("article");
                        String id = article.getString("id");
                        categoryExclusions.add(id);
                    }

                    JSONArray exclusions = new JSONArray(categoryExclusions);
                    JSONObject exclusionsOutput = new JSONObject();
                    exclusionsOutput.put("exclusions", exclusions);
                    // Saved as {"exclusions":[...]} with an indent of two, the same shape
                    // getCategoryExclusions parses back.
                    String exclusionsOutputString = exclusionsOutput.toString(2);

                    File updatesFile = new File(getUserCacheDirectory(), "articleExclusions.json");
                    FMSFile.saveStringToFile(updatesFile, exclusionsOutputString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }

    public synchronized Set<String> getCategoryExclusions() {
        File updatesFile = new File(getUserCacheDirectory(), "articleExclusions.json");

        // The cache file is read only when the in-memory set is null. A parse error keeps any ids
        // already added and otherwise leaves an empty set.
        if (categoryExclusions == null) {
            categoryExclusions = new HashSet<>();

            if (updatesFile.exists()) {
                String exclusionsString = FMSFile.stringFromFile(updatesFile);
                try {
                    JSONObject exclusions = new JSONObject(exclusionsString);
                    JSONArray exclusionsArray = exclusions.getJSONArray("exclusions");
                    for (int i = 0; i < exclusionsArray.length(); i++) {
                        String id = exclusionsArray.getString(i);
                        categoryExclusions.add(id);
                    }
                } catch (Exception exc) {

                }
            }
        }

        // Every call also starts a background refresh when the URL resource is set, and returns
        // the current set without waiting, so the fetch thread may replace it later.
        String categoryExclusionsUrl = getResources().getString(R.string.syvirex_category_exclusions_url);
        if (!TextUtils.isEmpty(categoryExclusionsUrl)) {
            fetchCategoryExclusions(categoryExclusionsUrl);
        }

        return categoryExclusions;
    }

    public synchronized Set<DMPCustomDocument> getCustomDocuments() {
        File updatesFile = new File(getUserCacheDirectory(), "customDocuments.json");

        // Loads from the cache file only when nothing is in memory. If no file exists, the set
        // stays null.
        if (customDocuments == null && updatesFile.exists()) {
            customDocuments = new HashSet<>();
            String json = FMSFile.stringFromFile(updatesFile);
            try {
                String contentId = getDefaultContentId();

                JSONObject updates = new JSONObject(json);
                JSONArray updatesArray = updates.getJSONArray("customDocuments");
                for (int i = 0; i < updatesArray.length(); i++) {
                    JSONObject customDocumentJSON = updatesArray.getJSONObject(i);
                    String syvirexId = customDocumentJSON.getString("syvirexId");
                    String title = customDocumentJSON.getString("title");
                    String url = customDocumentJSON.getString("url");
                    String lastUpdate = customDocumentJSON.getString("lastUpdate");
                    DMPDocumentId documentId = new DMPDocumentId(contentId, syvirexId);
                    // The numeric id is the entry's index in the cached array, and the type 128
                    // matches the value set on the fetch path.
                    documentId.setId(i);
                    documentId.setType(128);
                    DMPCustomDocument customDocument = new DMPCustomDocument(documentId, title, url, lastUpdate);
                    customDocuments.add(customDocument);
                }
            } catch (Exception exc) {

            }
        }

        String customDocumentsUrl = getResources().getString(R.string.syvirex_custom_documents_url);
        // Waits for the network only when nothing could be loaded. With no cache file and no
        // connection this returns null.
        fetchCustomDocumentsList(customDocumentsUrl, customDocuments == null);

        return customDocuments;
    }

    public synchronized void fetchCustomDocumentsList(String url, boolean wait) {
        // Returns without fetching when offline, when no access token exists or when the URL is
        // empty; in those cases a waiting caller is not blocked either.
        if (!FMSUtils.isOnline())
            return;

        String token = accountHelper.getAuth0AccessToken();
        if (token == null)
            return;

        if (url.isEmpty())
            return;

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.get();
        Request request = builder.build();

        OkHttpClient client = sharedHttpClient();
        Thread updateThread = new Thread(() -> {
            try {
                Response response = client.newCall(request).execute();
                String responseString;
                try (ResponseBody body = response.body()) {
                    responseString = body.string();
                }
                if (response.isSuccessful()) {
                    JSONObject updates = new JSONObject(responseString);
                    JSONArray items = updates.getJSONArray("items");
                    // Replaces the shared set as soon as parsing begins, so readers may see it
                    // half built.
                    customDocuments = new HashSet<>();
                    String contentId = getDefaultContentId();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        String status = item.getString("status");
                        // Only items with status PUBLISHED are kept. The index i counts every
                        // item, so for [draft, published] the published document gets id 1 and ids
                        // can have gaps.
                        if (status.equals("PUBLISHED")) {
                            String id = item.getString("id");
                            String title = item.getString("title");
                            JSONArray links = item.getJSONArray("links");
                            String documentUrl = null;
                            // The document URL is the first link with rel "self"; without one it
                            // stays null.
                            for (int j = 0; j < links.length(); j++) {
                                JSONObject link = links.getJSONObject(j);
                                String rel = link.getString("rel");
                                if (rel.equals("self")) {
                                    documentUrl = link.getString("href");
                                    break;
                                }
                            }
                            JSONObject lastUpdate = item.getJSONObject("lastUpdate");
                            String lastUpdateTimestamp = lastUpdate.getString("timestamp");
                            DMPDocumentId documentId = new DMPDocumentId(contentId, id);
                            documentId.setId(i);
                            documentId.setType(128);
                            DMPCustomDocument customDocument = new DMPCustomDocument(documentId, title, documentUrl, lastUpdateTimestamp);
                            customDocuments.add(customDocument);
                        }
                    }

                    JSONArray customDocumentsArray = new JSONArray();
                    // Entries whose toJSON returns null are left out of the saved file.
                    // getCustomDocuments reads back the syvirexId, title, url and lastUpdate keys
                    // from each entry.
                    for (DMPCustomDocument customDocument : customDocuments) {
                        JSONObject customDocumentJSON = customDocument.toJSON();
                        if (customDocumentJSON != null) {
                            customDocumentsArray.put(customDocumentJSON);
                        }
                    }

                    JSONObject customDocumentsOutput = new JSONObject();
                    customDocumentsOutput.put("customDocuments", customDocumentsArray);
                    String customDocumentsOutputString = customDocumentsOutput.toString(2);

                    File customDocumentsFile = new File(getUserCacheDirectory(), "customDocuments.json");
                    FMSFile.saveStringToFile(customDocumentsFile, customDocumentsOutputString);
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        });
        updateThread.start();
        // Joining makes the caller wait for the whole fetch and file write. A failed fetch still
        // leaves customDocuments unchanged.
        if (wait) {
            try {
                updateThread.join();
            } catch (Exception exc) {

            }
        }
    }

    public DHACustomSkill getDHACustomSkill(DMPCustomDocument customDocument) {
        // Offline returns null even when a cached copy exists.
        if (!FMSUtils.isOnline())
            return null;

        AtomicReference<DHACustomSkill> documentLink = new AtomicReference<>();
        documentLink.set(null);

        String lastUpdate = customDocument.lastUpdate();
        // An unparseable lastUpdate falls back to now, which makes the document look newer than
        // any existing cache file.
        Date updateDate = FMSDate.dateFromISO8601String(lastUpdate, new Date());

        File cachedURLFile = new File(getUserCacheDirectory(), "customDocument_" + customDocument.syvirexId() + ".json");
        boolean noCache = true;
        if (cachedURLFile.exists()) {
            String cachedDocumentJSONString = FMSFile.stringFromFile(cachedURLFile);
            Gson gson = new Gson();
            DHACustomSkill cachedDocument = gson.fromJson(cachedDocumentJSONString, DHACustomSkill.class);
            documentLink.set(cachedDocument);

            noCache = false;
        }
        // When the file does not exist, lastModified returns 0, so the cache date is the epoch and
        // any real update date triggers a fetch.
        Date cachedUpdateDate = new Date(cachedURLFile.lastModified());

        // Fetches only when the document changed after the cache file was last written, for
        // example updated at noon with the file written at nine.
        if (updateDate.after(cachedUpdateDate)) {
            String url = customDocument.url();

            String token = accountHelper.getAuth0AccessToken();
            // With no access token, null is returned even when a cached copy was already found.
            if (token == null)
                return null;

            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.get();
            Request request = builder.build();

            OkHttpClient client = sharedHttpClient();
            Thread updateThread = new Thread(() -> {
                try {
                    Response response = client.newCall(request).execute();
                    String responseString;
                    try (ResponseBody body = response.body()) {
                        responseString = body.string();
                    }

                    if (response.isSuccessful()) {
                        Gson gson = new Gson();
                        DHACustomSkill documentLinkEntity = gson.fromJson(responseString, DHACustomSkill.class);
                        documentLink.set(documentLinkEntity);
                        FMSFile.saveStringToFile(cachedURLFile, responseString);
                    }
                } catch (Exception exc) {

                }
            });
            updateThread.start();
            // With a cache present the cached value is returned at once. The background fetch only
            // rewrites the file for the next call, because setting documentLink after the return
            // has no effect.
            if (noCache) {
                try {
                    updateThread.join();
                } catch (Exception exc) {

                }
            }
        }

        return documentLink.get();
    }

    private void cleanupOldIncrementals() {
        for (String contentId : getContentIds()) {
            File databaseFolder = storageHelper.getDatabaseFolderForContentId(contentId);
            if (!databaseFolder.isDirectory())
                continue;

            File[] files = databaseFolder.listFiles();
            for (File file : files) {
                if (file.isFile()) {
                    String name = file.getName();
                    // Deletes files named with eight digits, "T", six digits, "Z" and an optional
                    // "-lite" suffix, such as 12345678T123456Z-lite; other files are kept.
                    if (name.matches("^\\d{8}T\\d{6}Z(-lite)?$")) {
                        file.delete();
                    }
                }
            }
        }
    }

    public DMPStandardTopicNote getTopicNoteForSyvirexId(String syvirexId) {
        AtomicReference<DMPStandardTopicNote> standardTopicNote = new AtomicReference<>();

        // Offline returns null without reading the cache.
        if (!FMSUtils.isOnline())
            return standardTopicNote.get();

        boolean noCache = true;
        File cachedTopicNoteFile = new File(getUserCacheDirectory(), "articleNote_" + syvirexId + ".json");
        DMPStandardTopicNote cachedTopicNote = null;
        if (cachedTopicNoteFile.exists()) {
            String cachedDocumentJSONString = FMSFile.stringFromFile(cachedTopicNoteFile);
            Gson gson = new Gson();
            cachedTopicNote = gson.fromJson(cachedDocumentJSONString, DMPStandardTopicNote.class);
            standardTopicNote.set(cachedTopicNote);

            noCache = false;
        }

        String formatURL = getResources().getString(R.string.syvirex_topic_note_url_format);
        // Without a URL format or an access token, the cached note, possibly null, is returned
        // with no request made.
        if (TextUtils.isEmpty(formatURL))
            return standardTopicNote.get();

        String token = accountHelper.getAuth0AccessToken();
        if (token == null)
            return standardTopicNote.get();

        // The format resource is expected to take the syvirex id as its only argument.
        String url = String.format(formatURL, syvirexId);

        Request.Builder builder = new Request.Builder();
        builder.url(url);

        if (cachedTopicNote != null) {
            Date cachedLastUpdate = FMSDate.dateFromISO8601String(cachedTopicNote.getLastUpdate(), null);
            if (cachedLastUpdate != null) {
                // The cached timestamp plus one second becomes If-Modified-Since. A cache at
                // 10:00:00 sends 10:00:01, and a 304 reply is not successful in OkHttp, so the
                // cached note is kept.
                cachedLastUpdate.setTime(cachedLastUpdate.getTime() + 1000);
                String ifModifiedSince = FMSDate.rfc1123StringFromDate(cachedLastUpdate);
                builder.addHeader("If-Modified-Since", ifModifiedSince);
            }
        }

        builder.get();
        Request request = builder.build();

        OkHttpClient client = sharedHttpClient();
        Thread updateThread = new Thread(() -> {
            try {
                Response response = client.newCall(request).execute();
                String responseString;
                try (ResponseBody body = response.body()) {
                    responseString = body.string();
                }
                if (response.isSuccessful()) {
                    JSONObject matchingObject = new JSONObject(responseString);
                    JSONArray items = matchingObject.getJSONArray("items");
                    // Only the first item is used; an empty list keeps the cached note.
                    if (items.length() > 0) {
                        JSONObject topicNoteObject = items.getJSONObject(0);
                        JSONObject article = topicNoteObject.getJSONObject("article");
                        String id = article.getString("id");
                        JSONObject lastUpdate = topicNoteObject.getJSONObject("lastUpdate");
                        String timestamp = lastUpdate.getString("timestamp");
                        String text = topicNoteObject.getString("text");

                        DMPStandardTopicNote topicNoteEntity = new DMPStandardTopicNote(id, timestamp, text);
                        standardTopicNote.set(topicNoteEntity);
                        Gson gson = new Gson();
                        String topicNoteEntityString = gson.toJson(topicNoteEntity);
                        FMSFile.saveStringToFile(cachedTopicNoteFile, topicNoteEntityString);
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }

        });
        updateThread.start();
        // Waits only when there was no cached note. Otherwise the cached note is returned and the
        // refresh updates the file for the next call.
        if (noCache) {
            try {
                updateThread.join();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        return standardTopicNote.get();
    }

    public String getCSSIdForContentId(String contentId) {
        File cssFolder = storageHelper.getCategoryFolderForContentId(contentId, AssetCategories.AssetCategoryCSS);
        if (cssFolder == null)
            return "";

        String[] fileNames = cssFolder.list();
        if (fileNames == null)
            return "";

        ArrayList<String> prefixes = new ArrayList<>();
        for (String name : fileNames) {
            // Collects the prefix of each ".sentinel" file, for example "abc" from "abc.sentinel".
            if (name.endsWith(".sentinel")) {
                int prefixLength = name.length() - ".sentinel".length();
                String prefix = name.substring(0, prefixLength);
                prefixes.add(prefix);
            }
        }

        // Returns the first prefix, in listing order, that also exists as a file; files "abc" and
        // "abc.sentinel" give "abc". With no such pair the result is the empty string.
        for (String prefix : prefixes) {
            for (String fileName : fileNames) {
                if (fileName.equals(prefix)) {
                    return fileName;
                }
            }
        }

        return "";
    }

    public Set<String> getContentIds() {
        if (contentIds == null) {
            if (validContentIds == null) {
                validContentIds = new LinkedHashSet<>();
                String[] allValidContentIds = getResources().getStringArray(R.array.dmp_valid_additional_content_ids);
                validContentIds.addAll(Arrays.asList(allValidContentIds));
            }

            contentIds = new LinkedHashSet<>();
            // The default id always comes first, and with no access token it is the only entry.
            contentIds.add(getDefaultContentId());

            String token = DMPAccountHelper.getInstance().getAuth0AccessToken();
            if (token != null) {
                DMPJWT jwt = new DMPJWT(token);
                Set<String> scopes = jwt.getScopes();
                for (String scope : scopes) {
                    // Each scope "search:<id>" adds <id> when it is on the allowlist. Scopes
                    // {"search:foo", "read:bar"} with the allowlist {"foo"} give [default, foo].
                    if (scope.startsWith("search:")) {
                        String[] scopeParts = scope.split(":");
                        String contentIdCandidate = scopeParts[1];
                        if (validContentIds.contains(contentIdCandidate)) {
                            contentIds.add(contentIdCandidate);
                        }
                    }
                }
            }
        }

        return contentIds;
    }

    public String getDefaultContentId() {
        return getResources().getString(R.string.content_id);
    }

    public String getTrustedAppTokenForType(String type) {
        if (!FMSUtils.isOnline())
            return null;

        AtomicReference<String> trustedAppToken = new AtomicReference<>();
        // The request runs on a new thread because Android rejects network calls on the main
        // thread, while join still makes the caller wait for the result.
        Thread t = new Thread(() -> {
            try {
                Uri authenticationURLRoot = Uri.parse(getString(R.string.syvirex_trusted_app_token_url));

                Uri.Builder authenticationURLBuilder = authenticationURLRoot.buildUpon();
                // The type becomes the last path segment of the base URL resource, and the request
                // goes through the shared client, so its interceptor adds the auth headers.
                authenticationURLBuilder.appendPath(type);
                Uri authenticationURL = authenticationURLBuilder.build();

                Request.Builder builder = new Request.Builder();
                builder.url(authenticationURL.toString());
                Request request = builder.build();

                OkHttpClient client = sharedHttpClient();
                Response response = client.newCall(request).execute();

                if (response.isSuccessful()) {
                    JSONObject json;
                    try (ResponseBody body = response.body()) {
                        json = new JSONObject(body.string());
                    }

                    String trustedToken = json.getString("token");
                    // The token is set before the expiry is logged, so a failure while parsing the
                    // expiry still returns the token.
                    trustedAppToken.set(trustedToken);

                    DMPJWT jwt = new DMPJWT(trustedAppToken.get());
                    FMSLog.v(type + " token expires at " + jwt.getExpiresAt().toString());
                }
            } catch (Exception exc) {

            }
        });

        t.start();
        try {
            t.join();
        } catch (Exception exc) {

        }

        // Null when offline, on a non-success status or on any exception.
        return trustedAppToken.get();
    }

    @Override
    protected void applicationDidEnterBackground() {
        FMSLog.i("DMPApplication.applicationDidEnterBackground()");
        super.applicationDidEnterBackground();

        synchronized (this) {
            // A non-null list switches queueRunnable into queueing mode until the next foreground.
            if (runnables == null) {
                runnables = new ArrayList<>();
            }
        }

        DMPHistoryStorage.getInstance().pushAndPull();
    }

    @Override
    protected void applicationDidEnterForeground() {
        FMSLog.i("DMPApplication.applicationDidEnterForeground()");
        super.applicationDidEnterForeground();

        // Called after the base foreground handling, and it drains work queued while in the
        // background.
        processRunnables();
    }

    private synchronized void processRunnables() {
        if (runnables != null) {
            // The list is copied and the field set to null before running, so a runnable that
            // calls queueRunnable runs at once instead of being queued again; all run while
            // holding the lock.
            ArrayList<Runnable> localRunnables = new ArrayList<>(runnables);
            runnables = null;
            for (Runnable runnable : localRunnables) {
                runnable.run();
            }
        }
    }

    public synchronized void queueRunnable(Runnable runnable) {
        if (runnables == null) {
            // In the foreground the runnable runs inline on the calling thread.
            runnable.run();
        } else {
            runnables.add(runnable);
        }
    }

    @Override
    public OkHttpClient sharedHttpClient() {
        // Built once. The interceptor reads tokens and the selected profile at each request, so
        // later logins and profile changes apply without rebuilding the client.
        if (sharedHttpClient == null) {
            sharedHttpClient = newOkHttpClient();
            sharedHttpClient.interceptors().add(chain -> {
                Request original = chain.request();

                // Request customization: add request headers
                Request.Builder requestBuilder = original.newBuilder();

                accountHelper = DMPAccountHelper.getInstance();

                String token = accountHelper.getAuth0AccessToken();
                // Each header is added only when its value is non-empty, so logged-out requests
                // carry none of them.
                if(!TextUtils.isEmpty(token)) {
                    requestBuilder.addHeader("Authorization", "Bearer " + token);
                }

                String idToken = accountHelper.getAuth0IdToken();
                if(!TextUtils.isEmpty(idToken)) {
                    requestBuilder.addHeader("x-eis-id-token", idToken);
                }

                String profNumber = getProfNumber();
                if (!TextUtils.isEmpty(profNumber)) {
                    requestBuilder.addHeader("x-eis-selected-location", profNumber);
                }

                Request request = requestBuilder.build();
                return chain.proceed(request);
            });
        }
        return sharedHttpClient;
    }

    public void clearTintOnImageViewIfNecessary(ImageView iv) {
        // Controlled by a resource flag; when set, both the view's color filter and the drawable's
        // tint list are cleared.
        if (getResources().getBoolean(R.bool.dmp_clear_tint_on_imageviews)) {
            iv.clearColorFilter();
            Drawable drawable = iv.getDrawable();
            if (drawable != null) {
                drawable.setTintList(null);
            }
        }
    }

    @Override
    public String fmsWebServiceHostname() {
        return Uri.parse(getString(R.string.server_host)).getEncodedAuthority();
    }

    @Override
    public String fmsWebServiceProtocol() {
        return Uri.parse(getString(R.string.server_host)).getScheme();
    }

    @Override
    public String getApplicationFLAVOR() {
        return "production";
    }

    @Override
    public String getBuildType() {
        return "release";
    }

    @Override
    public String getGitCommit() {
        return "dc22bb9e";
    }

    public JsonObject getSelectedProfile() {
        return selectedProfile;
    }

    public int getSystemDarkMode() {
        return systemDarkMode;
    }

    public void setSystemDarkMode(int systemDarkMode) {
        this.systemDarkMode = systemDarkMode;
    }

    /**
     * @return A client of the shared one's settings and headers without time limits, for Dyna AI's streamed answers.
     */
    public OkHttpClient newDynaAIHttpClient() {
        // In OkHttp a zero timeout means no limit. These settings apply only to the clone, and the
        // shared client keeps its own timeouts.
        OkHttpClient client = sharedHttpClient().clone();
        client.setConnectTimeout(0, java.util.concurrent.TimeUnit.MILLISECONDS);
        client.setReadTimeout(0, java.util.concurrent.TimeUnit.MILLISECONDS);
        client.setWriteTimeout(0, java.util.concurrent.TimeUnit.MILLISECONDS);
        return client;
    }
}
