/*
 * Holds the user's app settings behind one lazily created instance, each setting backed by a
 * preference object that DMPDataModule supplies when that instance is built. Every getter and
 * setter passes straight through to its preference object, so this class caches no values of its
 * own; only the font size adds logic, a default for an unset value.
 */
package com.syvirex.dmp.data.fragments.userSettings;

import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.data.pref.DMPStringPreference;

public class DMPUserSettings {

    /**
     * Stays null until the first getInstance call, then holds the one instance that every later
     * caller shares.
     */
    private static DMPUserSettings instance;

    DMPBooleanPreference initialMobileDataPromptDisplayed;

    DMPIntPreference mFontSize;

    DMPBooleanPreference recentUpdateNotifications;

    DMPBooleanPreference disableAutomaticUpdates;

    DMPBooleanPreference alwaysForceFullUpdate;

    DMPBooleanPreference initialDisableAutomaticUpdatesPromptDisplayed;

    DMPBooleanPreference openTopicToIndex;

    DMPBooleanPreference useDynaAI;

    DMPStringPreference searchPopulation;

    public boolean wasInitialMobileDataPromptDisplayed() {
        return initialMobileDataPromptDisplayed.get();
    }

    public void setInitialMobileDataPromptDisplayed(boolean wasInitialMobileDataPromptDisplayed) {
        initialMobileDataPromptDisplayed.set(wasInitialMobileDataPromptDisplayed);
    }

    public boolean wasInitialDisableAutomaticUpdatesPromptDisplayed() {
        return initialDisableAutomaticUpdatesPromptDisplayed.get();
    }

    public void setInitialDisableAutomaticUpdatesPromptDisplayed(boolean initialDisableAutomaticUpdatesPromptDisplayed) {
        this.initialDisableAutomaticUpdatesPromptDisplayed.set(initialDisableAutomaticUpdatesPromptDisplayed);
    }

    public boolean shouldDisableAutomaticUpdates() {
        return disableAutomaticUpdates.get();
    }

    public void setDisableAutomaticUpdates(boolean shouldDisableAutomaticUpdates) {
        disableAutomaticUpdates.set(shouldDisableAutomaticUpdates);
    }

    public boolean shouldAlwaysForceFullUpdate() {
        return alwaysForceFullUpdate.get();
    }

    public void setAlwaysForceFullUpdate(boolean shouldAlwaysForceFullUpdate) {
        alwaysForceFullUpdate.set(shouldAlwaysForceFullUpdate);
    }

    public boolean shouldOpenTopicToIndex() {
        return openTopicToIndex.get();
    }

    public void setOpenTopicToIndex(boolean shouldOpenTopicToIndex) {
        openTopicToIndex.set(shouldOpenTopicToIndex);
    }

    /**
     * Runs once, from getInstance, so DMPDataModule.getInstance() must already be able to provide
     * every preference here. Each provider is called once, and the same preference objects serve
     * all later reads and writes.
     */
    private DMPUserSettings() {
        initialMobileDataPromptDisplayed = DMPDataModule.getInstance().provideMobileDataPromptDisplayed();
        mFontSize = DMPDataModule.getInstance().provideAccessFontSize();
        recentUpdateNotifications = DMPDataModule.getInstance().provideRecentUpdateNotifications();
        disableAutomaticUpdates = DMPDataModule.getInstance().provideDisableAutomaticUpdates();
        alwaysForceFullUpdate = DMPDataModule.getInstance().provideAlwaysForceFullUpdate();
        initialDisableAutomaticUpdatesPromptDisplayed = DMPDataModule.getInstance().provideInitialDisableAutomaticUpdatesPromptDisplayed();
        openTopicToIndex = DMPDataModule.getInstance().provideOpenTopicToIndex();
        useDynaAI = DMPDataModule.getInstance().provideUseDynaAI();
        searchPopulation = DMPDataModule.getInstance().provideSearchPopulation();
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static DMPUserSettings getInstance() {
        if(instance == null)
            instance = new DMPUserSettings();
        return instance;
    }

    /**
     * A stored 0 counts as "never set" and falls back to 18. For example, a stored 0 returns 18
     * and a stored 22 returns 22, so writing 0 through setFontSize also reads back as 18.
     */
    public int getFontSize() {
        int fontSize = mFontSize.get();
        if (fontSize == 0)
            fontSize = 18;
        return fontSize;
    }

    /**
     * Stores the value as given, with no range check; getFontSize supplies the default for 0.
     */
    public void setFontSize(Integer fontsize) {
       mFontSize.set(fontsize);
    }

    public boolean getRecentUpdateNotifications() {
        return recentUpdateNotifications.get();
    }

    public void setRecentUpdateNotifications(boolean isEnabled) {
        recentUpdateNotifications.set(isEnabled);
    }

    public boolean useDynaAI() {
        return useDynaAI.get();
    }

    public void setUseDynaAI(boolean useDynaAI) {
        this.useDynaAI.set(useDynaAI);
    }

    // "adult", "pediatric" or "" for both
    public String getSearchPopulation() {
        return searchPopulation.get();
    }

    /**
     * Stores the string unchanged; nothing here checks it against the values listed on the getter.
     */
    public void setSearchPopulation(String searchPopulation) {
        this.searchPopulation.set(searchPopulation);
    }

}
