/*
 * Maps home-screen button actions to screens for the main activity. Category and drug buttons pack
 * their values into a Bundle and push a fragment onto the activity's navigation stack. The
 * remaining actions delegate to activity methods for their flows and for web pages. Folded and
 * category list selections are also logged to analytics with the value passed as icon.
 */
package com.syvirex.dmp.ui;

import android.net.Uri;
import android.os.Bundle;

import com.syvirex.dmp.ui.fragments.DHAFoldedHomeButtonFragment;
import com.syvirex.dmp.ui.fragments.DMPBaseFragment;
import com.syvirex.dmp.ui.fragments.DMPBookmarksFragment;
import com.syvirex.dmp.ui.fragments.DMPCalculatorListFragment;
import com.syvirex.dmp.ui.fragments.DMPDrugListFragment;
import com.zalnolin.acog.ACOGFirebaseAnalytics;
import com.zalnolin.acog.ui.fragments.ACOGCategoryTreeListFragment;

public class DMPHomeButtonController {
    private DMPMainActivity activity;

    public DMPHomeButtonController(DMPMainActivity activity) {
        this.activity = activity;
    }

    /**
     * The analytics event fires before navigation. The icon value is both logged and stored under
     * "title".
     */
    public void startFoldedHomeButtonFragment(String category, String uuid, String icon) {
        ACOGFirebaseAnalytics.home_category_selected(icon);

        Bundle args = new Bundle();
        args.putString("identifier", uuid);
        args.putString("title", icon);
        args.putString("contentId", category);

        DMPBaseFragment fragment = DMPBaseFragment.newInstance(DHAFoldedHomeButtonFragment.class, "", args);
        this.activity.getNavigationController().push(fragment, true);
    }

    public void startIndicatedDeliveries() {
        this.activity.openFirstIDFragment();
    }

    public void startEDDCalculator() {
        this.activity.openFirstEDDFragment();
    }

    /**
     * Pushes the ACOG category tree list rather than the one used by DHAHomeButtonController. It
     * also stores the showContentTypeInCategoryBrowser flag under its own name for that fragment
     * to read.
     */
    public void startCategoryListFragment(String category, String uuid, String icon, boolean showContentTypeInCategoryBrowser) {
        ACOGFirebaseAnalytics.home_category_selected(icon);

        Bundle args = new Bundle();
        args.putString("identifier", uuid);
        args.putString("title", icon);
        args.putString("contentId", category);
        args.putBoolean("showContentTypeInCategoryBrowser", showContentTypeInCategoryBrowser);

        DMPBaseFragment fragment = DMPBaseFragment.newInstance(ACOGCategoryTreeListFragment.class, "", args);
        this.activity.getNavigationController().push(fragment, true);
    }

    /**
     * Unlike the category methods, drug list taps are not logged to analytics.
     */
    public void startDrugListFragment(String category, String uuid, String icon, String pubtype) {
        Bundle args = new Bundle();
        args.putString("identifier", uuid);
        args.putString("title", icon);
        args.putString("pubtype", pubtype);
        args.putString("contentId", category);

        DMPBaseFragment fragment = DMPBaseFragment.newInstance(DMPDrugListFragment.class, "", args);
        this.activity.getNavigationController().push(fragment, true);
    }


    /**
     * Calculators and bookmarks go through the same newInstance factory as the lists, with no
     * arguments Bundle.
     */
    public void startCalculatorsList() {
        DMPBaseFragment fragment = DMPBaseFragment.newInstance(DMPCalculatorListFragment.class, null, null);
        this.activity.getNavigationController().push(fragment, true);
    }

    public void startBookmarks() {
        DMPBaseFragment fragment = DMPBaseFragment.newInstance(DMPBookmarksFragment.class, null, null);
        this.activity.getNavigationController().push(fragment, true);
    }

    /**
     * Web pages are shown through the activity's own browser handling, not a Custom Tab opened
     * here.
     */
    public void startBrowser(Uri uri) {
        this.activity.showWebBrowser(uri);
    }
}
