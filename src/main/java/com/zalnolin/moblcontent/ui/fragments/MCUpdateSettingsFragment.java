/*
 * Shows three pairs of mutually exclusive update options, each row with its own checkmark image.
 * onViewCreated looks up all twelve views, gives each row a MCUpdateSettingsFragment$1 listener
 * with codes 0 through 5, then draws every pair's checkmarks once. A tap stores the choice and
 * calls back into the matching set...Checkmarks method, which reads the stored value and shows
 * exactly one mark of its pair. userSettings must be assigned before any listener fires, since the
 * listener and two of the refresh methods read flags through it.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.view.ViewKt;

import com.syvirex.dmp.R;
import com.google.android.gms.tasks.zzr;
import com.google.android.material.datepicker.CalendarStyle;

public class MCUpdateSettingsFragment extends MCBaseFragment {
    /**
     * Assigned in onViewCreated from CalendarStyle.getInstance$1(); its selectedYear and todayYear
     * fields hold the two update flags this screen reads and writes.
     */
    public CalendarStyle userSettings;
    public RelativeLayout layoutUseMobileData;
    public RelativeLayout layoutWiFiOnly;
    public RelativeLayout layoutUpdateAutomatically;
    public RelativeLayout layoutUpdateManually;
    public RelativeLayout layoutSmallerDownloads;
    public RelativeLayout layoutBetterPerformance;
    public ImageView mobileDataCheckmark;
    public ImageView wifiOnlyCheckmark;
    public ImageView updateAutomaticallyCheckmark;
    public ImageView updateManuallyCheckmark;
    public ImageView smallerDownloadsCheckmark;
    public ImageView betterPerformanceCheckmark;

    @Override
    public final boolean hidesBottomBarWhenPushed() {
        return true;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The base call's return value is ignored, and the screen's view is always the
        // fragment_update_settings layout; passing false keeps inflate from adding it to the
        // container, which the fragment manager does itself.
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_update_settings, container, false);
    }

    @Override
    public final void onViewCreated(
            View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fetched before the listeners are attached and before the refresh methods run, because
        // both dereference it.
        userSettings = CalendarStyle.getInstance$1();

        layoutUseMobileData = (RelativeLayout)view.findViewById(R.id.layoutUseMobileData);
        layoutWiFiOnly = (RelativeLayout)view.findViewById(R.id.layoutWiFiOnly);
        layoutUpdateAutomatically = (RelativeLayout)view.findViewById(R.id.layoutUpdateAutomatically);
        layoutUpdateManually = (RelativeLayout)view.findViewById(R.id.layoutUpdateManually);
        layoutSmallerDownloads = (RelativeLayout)view.findViewById(R.id.layoutSmallerDownloads);
        layoutBetterPerformance = (RelativeLayout)view.findViewById(R.id.layoutBetterPerformance);
        mobileDataCheckmark = (ImageView)view.findViewById(R.id.imageViewUseMobileDataCheckmark);
        wifiOnlyCheckmark = (ImageView)view.findViewById(R.id.imageViewWiFiOnlyCheckmark);
        updateAutomaticallyCheckmark = (ImageView)view.findViewById(R.id.imageViewUpdateAutomaticallyCheckmark);
        updateManuallyCheckmark = (ImageView)view.findViewById(R.id.imageViewUpdateManuallyCheckmark);
        smallerDownloadsCheckmark = (ImageView)view.findViewById(R.id.imageViewSmallerDownloadsCheckmark);
        betterPerformanceCheckmark = (ImageView)view.findViewById(R.id.imageViewBetterPerformanceCheckmark);

        // Set onClick listeners
        layoutUseMobileData.setOnClickListener(new MCUpdateSettingsFragment$1(this, 0));
        // Each row's code selects a branch of the listener's switch; the better performance row
        // gets 5, which works only because it falls into the default branch.
        layoutWiFiOnly.setOnClickListener(new MCUpdateSettingsFragment$1(this, 1));
        layoutUpdateAutomatically.setOnClickListener(new MCUpdateSettingsFragment$1(this, 2));
        layoutUpdateManually.setOnClickListener(new MCUpdateSettingsFragment$1(this, 3));
        layoutSmallerDownloads.setOnClickListener(new MCUpdateSettingsFragment$1(this, 4));
        layoutBetterPerformance.setOnClickListener(new MCUpdateSettingsFragment$1(this, 5));

        // Initial draw so the marks match the stored values before any tap; the checkmark fields
        // must already be looked up above, or these calls throw a NullPointerException.
        setMobileDataCheckmarks();
        setAutomaticUpdatesCheckmarks();
        setUpdateStyleCheckmarks();

        setTitle(getString(R.string.hamburger_update_settings));
    }

    public final void setMobileDataCheckmarks() {
        // With no stored value the default false applies, so the mobile data mark shows and the
        // Wi-Fi only mark is hidden.
        boolean mobileDataDisabled = ViewKt.getPreferences("fms_preferences").getBoolean("fmsDisableMobileData", false);
        if (!mobileDataDisabled) {
            mobileDataCheckmark.setVisibility(View.VISIBLE);
            wifiOnlyCheckmark.setVisibility(View.GONE);
        } else {
            mobileDataCheckmark.setVisibility(View.GONE);
            wifiOnlyCheckmark.setVisibility(View.VISIBLE);
        }
    }

    public final void setAutomaticUpdatesCheckmarks() {
        // True shows only the manual mark and false only the automatic one; listener code 3 stores
        // true and code 2 stores false.
        boolean manualUpdates = ((zzr) userSettings.selectedYear).get();
        if (manualUpdates) {
            updateAutomaticallyCheckmark.setVisibility(View.GONE);
            updateManuallyCheckmark.setVisibility(View.VISIBLE);
        } else {
            updateAutomaticallyCheckmark.setVisibility(View.VISIBLE);
            updateManuallyCheckmark.setVisibility(View.GONE);
        }
    }

    public final void setUpdateStyleCheckmarks() {
        // True, stored by any listener code other than 0 to 4, shows the better performance mark;
        // false, stored by code 4, shows smaller downloads.
        boolean betterPerformance = ((zzr) userSettings.todayYear).get();
        if (betterPerformance) {
            smallerDownloadsCheckmark.setVisibility(View.GONE);
            betterPerformanceCheckmark.setVisibility(View.VISIBLE);
        } else {
            smallerDownloadsCheckmark.setVisibility(View.VISIBLE);
            betterPerformanceCheckmark.setVisibility(View.GONE);
        }
    }
}
