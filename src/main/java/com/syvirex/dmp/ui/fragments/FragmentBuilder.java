/*
 * Lazily created single instance that builds fragments for bookmarks, content updates, the changes
 * list and calculators. Three of them are built through DMPBaseFragment.newInstance.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;

import com.zalnolin.fmslib.ui.FMSFragment;

public class FragmentBuilder {

    private static FragmentBuilder instance;

    private FragmentBuilder() {
    }

    public static FragmentBuilder getInstance() {
        if (instance == null) {
            instance = new FragmentBuilder();
        }
        return instance;
    }


    public FMSFragment getBookmarkFragment() {
        return DMPBaseFragment.newInstance(DMPBookmarksFragment.class, null, null);
    }

    public FMSFragment getUpdateContentFragment() {
        // Built with its constructor directly, without an argument bundle.
        return new DMPInitialInstallProgressFragment();
    }

    public FMSFragment getChangesFragment(boolean showFeatureButton) {
        Bundle bundle = new Bundle();
        // The flag travels in the argument bundle under DMPChangesFragment.kUserCanSwitchMode,
        // with an empty string as the second argument.
        bundle.putBoolean(DMPChangesFragment.kUserCanSwitchMode, showFeatureButton);
        return DMPBaseFragment.newInstance(DMPChangesFragment.class, "", bundle);
    }

    public FMSFragment getCalculatorListFragment() {
        return DMPBaseFragment.newInstance(DMPCalculatorListFragment.class, null, null);
    }


}
