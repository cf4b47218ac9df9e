/*
 * Holds the app's single SharedPreferences file and hands out typed wrappers, each bound to one
 * key in it. getInstance builds the module on first use and opens preferences named by the
 * brand_name string resource in private mode, so DMPApplication must be available by then. Each
 * provide method returns a new wrapper; wrappers for the same key see the same stored value
 * because they share one SharedPreferences. Some providers pass a third value after the key (an
 * empty string, false, true, -1 or "3.4"), and the rest pass only the key.
 */
package com.syvirex.dmp.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.data.pref.DMPLongPreference;
import com.syvirex.dmp.data.pref.DMPStringPreference;

public final class DMPDataModule {

    /**
     * Created by the first getInstance call and reused after that.
     */
    private static DMPDataModule instance;

    /**
     * Bound once in the constructor; every wrapper the providers create reads and writes through
     * it.
     */
    private final SharedPreferences sharedPreferences;

    public static DMPDataModule getInstance() {
        if (instance == null) {
            instance = new DMPDataModule();
        }

        return instance;
    }

    private DMPDataModule() {
        super();

        DMPApplication application = DMPApplication.getInstance();
        // The file name comes from a string resource, so changing brand_name makes the module read
        // a different preferences file.
        sharedPreferences = application.getSharedPreferences(application.getString(R.string.brand_name), Context.MODE_PRIVATE);
    }

    /**
     * Keys are case-sensitive literals tied to saved data. Renaming one, or changing its case
     * (tosAccepted versus LastUpdateDate), makes the wrapper read a key with no saved value.
     */
    public DMPBooleanPreference provideTosAcceptedPreferences() {
        return new DMPBooleanPreference(sharedPreferences, "tosAccepted");
    }

    public DMPBooleanPreference provideForceFullDownloadNextUpdatePreferences() {
        return new DMPBooleanPreference(sharedPreferences, "forceFullDownloadNextUpdate");
    }

    public DMPLongPreference provideLastUpdateDatePreferences() {
        return new DMPLongPreference(sharedPreferences, "LastUpdateDate");
    }

    public DMPLongPreference provideAccountAccessThroughPreferences() {
        return new DMPLongPreference(sharedPreferences, "AccountAccessThrough");
    }

    public DMPLongPreference provideLastUpdateCheckCall() {
        return new DMPLongPreference(sharedPreferences, "LastUpdateCheckCall");
    }

    public DMPStringPreference provideAccountNamePreferences() {
        return new DMPStringPreference(sharedPreferences, "AccountName", "");
    }

    public DMPBooleanPreference provideMobileDataPromptDisplayed() {
        return new DMPBooleanPreference(sharedPreferences, "MobileDataPromptDisplayed");
    }

    public DMPBooleanPreference provideInitialDisableAutomaticUpdatesPromptDisplayed() {
        return new DMPBooleanPreference(sharedPreferences, "InitialDisableAutomaticUpdatesPromptDisplayed");
    }

    /**
     * Unlike most boolean providers, this one passes false explicitly as a third argument.
     */
    public DMPBooleanPreference provideUpdateDataDone() {
        return new DMPBooleanPreference(sharedPreferences, "UpdateDataDone", false);
    }

    public DMPIntPreference provideAccessFontSize() {
        return new DMPIntPreference(sharedPreferences, "FontSize");
    }

    public DMPIntPreference provideAccountAlertDays() {
        return new DMPIntPreference(sharedPreferences, "AccountAlertDays");
    }

    public DMPIntPreference provideGuestAccessAmountLeft() {
        return new DMPIntPreference(sharedPreferences, "GuestAccessAmountLeft");
    }

    public DMPBooleanPreference provideIsGuestLogOut() {
        return new DMPBooleanPreference(sharedPreferences, "IsGuestLogOut");
    }

    public DMPBooleanPreference provideIsSecondAlertShown() {
        return new DMPBooleanPreference(sharedPreferences, "IsSecondAlertShown");
    }

    public DMPBooleanPreference provideIsFirstAlertShown() {
        return new DMPBooleanPreference(sharedPreferences, "IsFirstAlertShown");
    }

    public DMPBooleanPreference provideIsNeedToShowAlert() {
        return new DMPBooleanPreference(sharedPreferences, "IsNeedToShowAlert");
    }

    public DMPStringPreference provideDeviceIDPreferences() {
        return new DMPStringPreference(sharedPreferences, "DeviceID", "");
    }

    /**
     * The key comes from a string resource rather than a literal, so it follows that resource's
     * value.
     */
    public DMPStringPreference provideBookmarksPreferences() {
        String bookmarkPreferencesKey = DMPApplication.getInstance().getString(R.string.dmp_bookmark_preferences_key);
        return new DMPStringPreference(sharedPreferences, bookmarkPreferencesKey, "");
    }

    public DMPStringPreference provideBookmarkActionsPreferences() {
        return new DMPStringPreference(sharedPreferences, "BookmarkActions", "");
    }

    public DMPStringPreference provideDocHistoryPreferences() {
        return new DMPStringPreference(sharedPreferences, "DocumentHistory", "");
    }

    public DMPIntPreference provideLocalAssetCategories() {
        return new DMPIntPreference(sharedPreferences, "AssetCategoriesHelper");
    }

    public DMPBooleanPreference provideIsExistingUserUpdatesForV2() {
        return new DMPBooleanPreference(sharedPreferences, "IsExistingUserUpdatesForV2");
    }

    /**
     * Like the token and authMethod providers, this uses the two-argument constructor; the other
     * string providers pass a third value.
     */
    public DMPStringPreference provideDatabaseMode() {
        return new DMPStringPreference(sharedPreferences, "DatabaseMode");
    }


    public DMPStringPreference provideLastKnownVersion() {
        // The only provider that passes a non-empty string, "3.4", as its third argument.
        return new DMPStringPreference(sharedPreferences, "lastKnownVersion", "3.4");
    }

    public DMPBooleanPreference provideRecentUpdateNotifications() {
        return new DMPBooleanPreference(sharedPreferences, "RecentUpdateNotifications");
    }

    public DMPBooleanPreference provideIsNeedToShowInstallOptions() {
        return new DMPBooleanPreference(sharedPreferences, "IsNeedToShowInstallOptions");
    }

    public DMPBooleanPreference provideAlertOnNextUpdateCompletion() {
        return new DMPBooleanPreference(sharedPreferences, "AlertOnNextUpdateCompletion");
    }

    public DMPIntPreference provideCurrentOperatingMode() {
        return new DMPIntPreference(sharedPreferences, "CurrentOperatingMode");
    }

    public DMPIntPreference provideNewOperatingMode() {
        return new DMPIntPreference(sharedPreferences, "NewOperatingMode");
    }

    /**
     * Access, refresh and id tokens and the auth method are kept in the same preferences file as
     * the other settings.
     */
    public DMPStringPreference provideMDXAccessToken() {
        return new DMPStringPreference(sharedPreferences, "mdxAccessToken");
    }

    public DMPStringPreference provideMDXRefreshToken() {
        return new DMPStringPreference(sharedPreferences, "mdxRefreshToken");
    }

    public DMPStringPreference provideAuth0AccessToken() {
        return new DMPStringPreference(sharedPreferences, "auth0AccessToken");
    }

    public DMPStringPreference provideAuth0IdToken() {
        return new DMPStringPreference(sharedPreferences, "auth0IdToken");
    }

    public DMPStringPreference provideAuthMethod() {
        return new DMPStringPreference(sharedPreferences, "authMethod");
    }

    public DMPBooleanPreference provideHasRunDynaMed_3_6_2_Before() {
        return new DMPBooleanPreference(sharedPreferences, "HasRunDynaMed_3_6_2_Before");
    }

    public DMPBooleanPreference provideHasRunDynaMed_4_4_Before() {
        return new DMPBooleanPreference(sharedPreferences, "HasRunDynaMed_4_4_Before");
    }

    public DMPIntPreference provideNightMode() {
        // The only int provider given a third argument, -1; the others pass just the key.
        return new DMPIntPreference(sharedPreferences, "nightMode", -1);
    }

    public DMPBooleanPreference provideDisableAutomaticUpdates() {
        return new DMPBooleanPreference(sharedPreferences, "disableAutomaticUpdates");
    }

    public DMPBooleanPreference provideAlwaysForceFullUpdate() {
        return new DMPBooleanPreference(sharedPreferences, "alwaysForceFullUpdate");
    }

    public DMPBooleanPreference provideOpenTopicToIndex() {
        // The only provider that passes true as its third argument.
        return new DMPBooleanPreference(sharedPreferences, "openTopicToIndex", true);
    }

    public DMPBooleanPreference provideUseDynaAI() {
        return new DMPBooleanPreference(sharedPreferences, "useDynaAI");
    }

    public DMPStringPreference provideSearchPopulation() {
        return new DMPStringPreference(sharedPreferences, "searchPopulation", "");
    }
}
