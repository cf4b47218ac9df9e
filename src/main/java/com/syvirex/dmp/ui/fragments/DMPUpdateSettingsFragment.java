/*
 * Shows three pairs of choices, each pair with exactly one option checked: mobile data or Wi-Fi
 * only, automatic or manual updates, and smaller downloads or better performance. The mobile data
 * choice is stored through FMSUtils, and the other two through DMPUserSettings. Each tap writes
 * the setting first and then refreshes that pair's checkmarks by reading the stored value back, so
 * the marks always follow what is stored rather than which row was tapped. All three pairs are
 * synced once when the view is created.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

public class DMPUpdateSettingsFragment extends DMPBaseFragment {

    /**
     * There is one clickable row for each option; the rows in a pair act like a radio group.
     */
    private RelativeLayout layoutUseMobileData;
    private RelativeLayout layoutWiFiOnly;
    private RelativeLayout layoutUpdateAutomatically;
    private RelativeLayout layoutUpdateManually;
    private RelativeLayout layoutSmallerDownloads;
    private RelativeLayout layoutBetterPerformance;

    /**
     * Only the set methods below change the visibility of these checkmarks, and each call shows
     * one checkmark of a pair and hides the other.
     */
    private ImageView mobileDataCheckmark;
    private ImageView wifiOnlyCheckmark;
    private ImageView updateAutomaticallyCheckmark;
    private ImageView updateManuallyCheckmark;
    private ImageView smallerDownloadsCheckmark;
    private ImageView betterPerformanceCheckmark;

    private DMPUserSettings userSettings;

    @Override
    public View onCreateView(LayoutInflater inf, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inf, container, savedInstanceState);
        return inf.inflate(R.layout.fragment_update_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The settings instance is taken here rather than in onCreate, and it must be set before
        // the listeners or the initial sync below use it.
        userSettings = DMPUserSettings.getInstance();

        layoutUseMobileData = view.findViewById(R.id.layoutUseMobileData);
        layoutWiFiOnly = view.findViewById(R.id.layoutWiFiOnly);
        layoutUpdateAutomatically = view.findViewById(R.id.layoutUpdateAutomatically);
        layoutUpdateManually = view.findViewById(R.id.layoutUpdateManually);
        layoutSmallerDownloads = view.findViewById(R.id.layoutSmallerDownloads);
        layoutBetterPerformance = view.findViewById(R.id.layoutBetterPerformance);

        mobileDataCheckmark = view.findViewById(R.id.imageViewUseMobileDataCheckmark);
        wifiOnlyCheckmark = view.findViewById(R.id.imageViewWiFiOnlyCheckmark);
        updateAutomaticallyCheckmark = view.findViewById(R.id.imageViewUpdateAutomaticallyCheckmark);
        updateManuallyCheckmark = view.findViewById(R.id.imageViewUpdateManuallyCheckmark);
        smallerDownloadsCheckmark = view.findViewById(R.id.imageViewSmallerDownloadsCheckmark);
        betterPerformanceCheckmark = view.findViewById(R.id.imageViewBetterPerformanceCheckmark);

        layoutUseMobileData.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // The network choice is written through FMSUtils, not through userSettings, so it
                // lives apart from the other two pairs.
                FMSUtils.setMobileDataEnabled(true);
                setMobileDataCheckmarks();
            }
        });
        layoutWiFiOnly.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                FMSUtils.setMobileDataEnabled(false);
                setMobileDataCheckmarks();
            }
        });
        layoutUpdateAutomatically.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Automatic updates is stored as the inverse flag: choosing automatic sets disable
                // to false.
                userSettings.setDisableAutomaticUpdates(false);
                setAutomaticUpdatesCheckmarks();
            }
        });
        layoutUpdateManually.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                userSettings.setDisableAutomaticUpdates(true);
                setAutomaticUpdatesCheckmarks();
            }
        });
        // Smaller downloads means not always forcing a full update, and the better-performance row
        // sets the same flag to true.
        layoutSmallerDownloads.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                userSettings.setAlwaysForceFullUpdate(false);
                setUpdateStyleCheckmarks();
            }
        });
        layoutBetterPerformance.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                userSettings.setAlwaysForceFullUpdate(true);
                setUpdateStyleCheckmarks();
            }
        });

        // The initial sync shows the stored values before the user taps anything.
        setMobileDataCheckmarks();
        setAutomaticUpdatesCheckmarks();
        setUpdateStyleCheckmarks();
    }

    /**
     * Reads the flag back instead of taking the tapped value, so the display matches what FMSUtils
     * actually reports.
     */
    private void setMobileDataCheckmarks() {
        if (FMSUtils.isMobileDataEnabled()) {
            mobileDataCheckmark.setVisibility(View.VISIBLE);
            wifiOnlyCheckmark.setVisibility(View.GONE);
        } else {
            mobileDataCheckmark.setVisibility(View.GONE);
            wifiOnlyCheckmark.setVisibility(View.VISIBLE);
        }
    }

    private void setAutomaticUpdatesCheckmarks() {
        // When the disable flag is true, the manual row is checked; otherwise the automatic row is
        // checked.
        if (userSettings.shouldDisableAutomaticUpdates()) {
            updateAutomaticallyCheckmark.setVisibility(View.GONE);
            updateManuallyCheckmark.setVisibility(View.VISIBLE);
        } else {
            updateAutomaticallyCheckmark.setVisibility(View.VISIBLE);
            updateManuallyCheckmark.setVisibility(View.GONE);
        }
    }

    private void setUpdateStyleCheckmarks() {
        // When the force-full flag is true, better performance is checked; otherwise smaller
        // downloads is checked.
        if (userSettings.shouldAlwaysForceFullUpdate()) {
            smallerDownloadsCheckmark.setVisibility(View.GONE);
            betterPerformanceCheckmark.setVisibility(View.VISIBLE);
        } else {
            smallerDownloadsCheckmark.setVisibility(View.VISIBLE);
            betterPerformanceCheckmark.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean hidesBottomBarWhenPushed()
    {
        return true;
    }
}
