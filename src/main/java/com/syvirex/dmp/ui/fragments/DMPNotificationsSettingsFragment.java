/*
 * Shows one switch for recent-update notifications, stored in DMPUserSettings, and records each
 * change as a telemetry entry. The settings and telemetry singletons are fetched in onCreate,
 * before the view callbacks use them. The navigation bar gets a title and a close button that
 * hands closing back to the main activity.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.ArrayList;
import java.util.List;

public class DMPNotificationsSettingsFragment extends DMPBaseFragment {

    // notifications control
    Switch receiveUpdateNotifications;

    public DMPUserSettings userSettings;
    DMPTelemetry telemetry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userSettings = DMPUserSettings.getInstance();
        telemetry = DMPTelemetry.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_notifications_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        receiveUpdateNotifications = view.findViewById(R.id.settings_update_notifications_toggle);
        // The stored value is applied before the listener is attached, so setting the initial
        // state neither rewrites the setting nor logs telemetry.
        receiveUpdateNotifications.setChecked(userSettings.getRecentUpdateNotifications());
        receiveUpdateNotifications.setOnCheckedChangeListener((compoundButton, b) -> {
            userSettings.setRecentUpdateNotifications(b);
            // Each toggle logs the new state as on or off.
            telemetry.addTelemetryEntry("recent-update-notify-toggled", "state", b ? "on" : "off");
        });

        getNavigationItem().setTitle(getString(R.string.hamburger_notifications));
    }

    @Override
    public List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> rightItems = new ArrayList<>();
        // The close button delegates to the main activity's hamburger close handling.
        rightItems.add(newCloseBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                ((DMPMainActivity) getActivity()).handleHamburgerClose();
            }
        }));
        return rightItems;
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }
}
